/*
 * A parcelable placeholder for a Result's detail that carries no data. Writing produces an object
 * with no fields, and reading skips every field inside the object and returns a new empty
 * ResultDetail.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelReader;
import parcelio.ParcelWriter;
import parcelio.ParcelableBase;

/** Part of a Result. No file names its fields, so it is written as an empty object. */
public final class ResultDetail extends ParcelableBase {
    public static final Parcelable.Creator<ResultDetail> CREATOR = new Parcelable.Creator<ResultDetail>() {
        @Override
        public ResultDetail createFromParcel(Parcel in) {
            int end = ParcelReader.readObjectEnd(in);
            // Every field is skipped, so data that does hold fields still reads without error as
            // long as they end at the object's end.
            while (in.dataPosition() < end) {
                ParcelReader.skipField(in, ParcelReader.readFieldHeader(in));
            }
            ParcelReader.ensureAtEnd(in, end);
            return new ResultDetail();
        }

        @Override
        public ResultDetail[] newArray(int size) {
            return new ResultDetail[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelWriter.finishObject(out, ParcelWriter.beginObject(out));
    }
}
