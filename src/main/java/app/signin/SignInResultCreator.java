/*
 * Rebuilds a SignInResult from a Parcel. It reads field headers until the end offset: field 1
 * becomes an AccountInfo, field 2 a string and field 3 an int. Any missing field leaves null, null
 * or 0.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int number = 0;
        AccountInfo accountInfo = null;
        String string = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                accountInfo = ParcelReader.createParcelable(parcel, header, AccountInfo.CREATOR);
            } else if (fieldId == 2) {
                string = ParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                number = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(accountInfo, string, number);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
