/*
 * A parcelable account with no data of its own. writeToParcel emits an object header whose size
 * ends up 0, and the creator accepts any object, skipping each field until the end that
 * validateObjectHeader reported.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.BaseParcelable;
import app.parcel.ParcelReader;
import app.parcel.ParcelWriter;

/** The account of a SignInResult. No file names its fields, so it is written as an empty object. */
public final class AccountInfo extends BaseParcelable {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            int end = ParcelReader.validateObjectHeader(in);
            while (in.dataPosition() < end) {
                // Fields are skipped by size only; ensureAtEnd then throws ReadException if the
                // last skip ran past the object's end.
                ParcelReader.skipUnknownField(in, ParcelReader.readHeader(in));
            }
            ParcelReader.ensureAtEnd(in, end);
            return new AccountInfo();
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWriter.finishObjectHeader(dest, ParcelWriter.beginObjectHeader(dest));
    }
}
