package parcelio;

import android.os.Parcel;

/** app.parcel.ParcelWriter's format, with the object header under shorter names. */
public class ParcelWriter extends app.parcel.ParcelWriter {

    public static int beginObject(Parcel parcel) {
        return beginObjectHeader(parcel);
    }

    public static void finishObject(Parcel parcel, int start) {
        finishObjectHeader(parcel, start);
    }
}
