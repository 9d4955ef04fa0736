/*
 * Rebuilds a ParcelableOptions from parcel data. The object's end is read first, then each field
 * header is dispatched on its id until the position reaches that end, and ensureAtEnd checks that
 * the last field stopped exactly there. Fields left out of the data keep 0 or false in the
 * constructor call.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelReader;

/** Reads the fields ParcelableOptions writes, in any order; unknown ids are skipped. */
public class ParcelableOptionsCreator implements Parcelable.Creator<ParcelableOptions> {
    @Override
    public ParcelableOptions createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectEnd(in);
        int versionCode = 0;
        boolean active = false;
        long timestamp = 0;
        boolean visible = false;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(in);
            // A repeated id overwrites the value read earlier, so the last one in the data wins.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    active = ParcelReader.readBoolean(in, header);
                    break;
                case 3:
                    timestamp = ParcelReader.readLong(in, header);
                    break;
                case 4:
                    visible = ParcelReader.readBoolean(in, header);
                    break;
                default:
                    ParcelReader.skipField(in, header);
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        return new ParcelableOptions(versionCode, active, timestamp, visible);
    }

    @Override
    public ParcelableOptions[] newArray(int size) {
        return new ParcelableOptions[size];
    }
}
