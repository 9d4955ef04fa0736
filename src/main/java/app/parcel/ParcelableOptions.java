/*
 * An immutable value holding a version code, an active flag, a timestamp and a visible flag.
 * writeToParcel stores them as one framed object with each field tagged 1 to 4, and CREATOR
 * rebuilds instances from a Parcel.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelWriter;
import parcelio.ParcelableBase;

public class ParcelableOptions extends ParcelableBase {

    public static final Parcelable.Creator<ParcelableOptions> CREATOR =
            new ParcelableOptionsCreator();
    final int versionCode;
    private final boolean active;
    private final long timestamp;
    private final boolean visible;

    ParcelableOptions(int versionCode, boolean active, long timestamp, boolean visible) {
        this.versionCode = versionCode;
        this.active = active;
        this.timestamp = timestamp;
        this.visible = visible;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public boolean isVisible() {
        return visible;
    }


    public boolean isActive() {
        return active;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {

        // beginObject returns the frame's start position, which finishObject needs to close the
        // frame around the four tagged fields.
        int start = ParcelWriter.beginObject(out);
        ParcelWriter.writeInt(out, 1, this.versionCode);
        ParcelWriter.writeBoolean(out, 2, this.isActive());
        ParcelWriter.writeLong(out, 3, this.getTimestamp());
        ParcelWriter.writeBoolean(out, 4, this.isVisible());
        ParcelWriter.finishObject(out, start);
    }
}
