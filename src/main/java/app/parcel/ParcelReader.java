/*
 * Decodes objects written as an outer object field that holds id-tagged fields. A creator calls
 * validateObjectHeader to get the end position, loops reading a header with readHeader, and
 * dispatches on getFieldId. It reads each known field with the matching read or create method,
 * skips the rest with skipUnknownField, and finally calls ensureAtEnd. Every reader takes the
 * header the caller already read, because the field's size lives in it or in the int right after
 * it.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.function.Function;

/** Reads the field-tagged format that ParcelWriter writes. */
public class ParcelReader {

    /** Thrown when the parcel data does not match the format. */
    public static class ReadException extends RuntimeException {
        public ReadException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int validateObjectHeader(Parcel parcel) {
        // The size is read before the id is checked, so it is consumed from the parcel even when
        // the header turns out wrong.
        int header = readHeader(parcel);
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (getFieldId(header) != ParcelWriter.OBJECT_HEADER) {
            throw new ReadException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        // end < start catches a negative size from the extended size int, and end > dataSize a
        // size longer than the data; e.g. start 8 with size 100 on a 50-byte parcel gives end 108
        // and throws.
        if (end < start || end > parcel.dataSize()) {
            throw new ReadException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // The low 16 bits carry the id; the high 16 hold the size or 0xFFFF.
        return header & 0xFFFF;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // Jumps over the body by its declared size without reading it, so ids a creator doesn't
        // know are passed over.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int readInt(Parcel parcel, int header) {
        // An int field must declare exactly 4 bytes; any other size throws before the value is
        // read.
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        // Any nonzero value reads as true, which covers the 1 and 0 that ParcelWriter.writeBoolean
        // writes.
        return readInt(parcel, header) != 0;
    }

    public static long readLong(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static String createString(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::readString);
    }

    public static ArrayList<String> createStringList(Parcel parcel, int header) {
        return readField(parcel, header, Parcel::createStringArrayList);
    }

    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return readField(parcel, header, creator::createFromParcel);
    }

    public static <T> ArrayList<T> createTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return readField(parcel, header, p -> p.createTypedArrayList(creator));
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        // Creators stop looping once the position reaches end, so this throws only when the last
        // field's size carried the position past it.
        if (parcel.dataPosition() != end) {
            throw new ReadException("Overread allowed size end=" + end, parcel);
        }
    }

    // An empty field stands for null. After reading, the position moves to the field's end.
    private static <T> T readField(Parcel parcel, int header, Function<Parcel, T> body) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T value = body.apply(parcel);
        // Resets to the declared end, so a body that reads fewer or more bytes than the size still
        // leaves the next header read from the right place.
        parcel.setDataPosition(start + size);
        return value;
    }

    private static void checkSize(Parcel parcel, int header, int expected) {
        int size = readSize(parcel, header);
        if (size != expected) {
            throw new ReadException("Expected size " + expected + " got " + size, parcel);
        }
    }

    private static int readSize(Parcel parcel, int header) {
        // All-ones high bits mean the size follows as its own int; otherwise the high 16 bits are
        // the size. For example, header 0x00040003 gives size 4 for field 3, and 0xFFFF0003 reads
        // the next int as the size.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }
}
