/*
 * Rebuilds an IntentHolder from a Parcel. It reads headers until the data position reaches the end
 * offset, keeps field 1 as a PendingIntent and skips every other id. A parcel without field 1
 * yields a holder with a null PendingIntent.
 */
package app.signin;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class IntentResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                pendingIntent = ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new IntentHolder(pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntentHolder[size];
    }
}
