/*
 * Rebuilds a Result from a Parcel written as one framed object of tagged fields. It reads the
 * frame end, then reads headers until the data position reaches that end. Ids 1 and 3 are ints, 2
 * is a list of ResultEntry, and 4 is a ResultDetail. Each id it reads is recorded in a set passed
 * to Result. Other ids are skipped, and a read that passes the frame end throws.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {

        int end = ParcelReader.readObjectEnd(in);
        int firstNumber = 0;
        ArrayList<ResultEntry> entries = null;
        ResultDetail detail = null;
        // Records which ids were present. Fields that never appear keep 0 or null.
        Set<Integer> fields = new HashSet<>();
        int secondNumber = 0;

        while (in.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(in);
            int fieldId = ParcelReader.getFieldId(header);

            switch (fieldId) {
                case 1:
                    firstNumber = ParcelReader.readInt(in, header);
                    fields.add(1);
                    break;

                case 2:
                    entries = ParcelReader.readTypedList(in, header, ResultEntry.CREATOR);
                    fields.add(2);
                    break;

                case 3:
                    secondNumber = ParcelReader.readInt(in, header);
                    fields.add(3);
                    break;

                case 4:
                    detail = ParcelReader.readParcelable(in, header, ResultDetail.CREATOR);
                    fields.add(4);
                    break;

                // Fields with unknown ids are skipped by their header, so they don't stop
                // decoding.
                default:
                    ParcelReader.skipField(in, header);
            }
        }

        // Ending anywhere but exactly at end means the last field ran past the frame.
        if (in.dataPosition() != end) {
            throw new ParcelReader.ReadException("Overread allowed size end=" + end, in);
        } else {
            return new Result(fields, firstNumber, entries, secondNumber, detail);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        return new Result[size];
    }
}
