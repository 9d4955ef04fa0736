/*
 * Gives static entry points that each pass their arguments unchanged to one inherited helper and
 * return its result, so the header checks and exceptions are the parent class's.
 */
package parcelio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** app.parcel.ParcelReader, with ReadException, under the names ResultCreator calls. */
public class ParcelReader extends app.parcel.ParcelReader {

    public static int readObjectEnd(Parcel parcel) {
        return validateObjectHeader(parcel);
    }

    public static int readFieldHeader(Parcel parcel) {
        return readHeader(parcel);
    }

    public static <T> ArrayList<T> readTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return createTypedList(parcel, header, creator);
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return createParcelable(parcel, header, creator);
    }

    /**
     * header is the one that readFieldHeader returned for the field being passed over.
     */
    public static void skipField(Parcel parcel, int header) {
        skipUnknownField(parcel, header);
    }
}
