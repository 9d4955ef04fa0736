/*
 * Holds a Result's two numbers, its entry list and its detail, and writes each one under its own
 * id inside a single object that finishObject closes. The set decides presence, not the values: a
 * 0 number whose id is in the set is still written, and an id outside it is never written whatever
 * its value.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Set;

import parcelio.ParcelWriter;
import parcelio.ParcelableBase;

/** A result whose fields 1 to 4 may each be absent; only the ids in fields are written. */
public final class Result extends ParcelableBase {
    public static final Parcelable.Creator<Result> CREATOR = new ResultCreator();
    /**
     * Only the ids 1 to 4 are tested in writeToParcel; any other id in the set has no effect on
     * what is written.
     */
    private final Set<Integer> fields;
    private final int firstNumber;
    private final ArrayList<ResultEntry> entries;
    private final int secondNumber;
    private final ResultDetail detail;

    Result(Set<Integer> fields, int firstNumber, ArrayList<ResultEntry> entries, int secondNumber, ResultDetail detail) {
        this.fields = fields;
        this.firstNumber = firstNumber;
        this.entries = entries;
        this.secondNumber = secondNumber;
        this.detail = detail;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The start returned here must be handed to finishObject after the last field is written.
        int start = ParcelWriter.beginObject(out);
        if (fields.contains(1)) {
            ParcelWriter.writeInt(out, 1, firstNumber);
        }
        if (fields.contains(2)) {
            ParcelWriter.writeTypedList(out, 2, entries, true);
        }
        if (fields.contains(3)) {
            ParcelWriter.writeInt(out, 3, secondNumber);
        }
        if (fields.contains(4)) {
            ParcelWriter.writeParcelable(out, 4, detail, flags, true);
        }
        ParcelWriter.finishObject(out, start);
    }
}
