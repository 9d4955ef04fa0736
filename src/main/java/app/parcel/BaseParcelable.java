package app.parcel;

import android.os.Parcelable;

/** Base of the objects written with ParcelWriter's field-tagged format. */
public abstract class BaseParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
