/*
 * Pairs an AccountInfo with a string and an int and writes them as fields 1, 2 and 3 inside one
 * object header. The object's size is filled in only after all three are written.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.BaseParcelable;
import app.parcel.ParcelWriter;

/** A sign-in result: the account (field 1), a string (field 2) and a number (field 3). */
public final class SignInResult extends BaseParcelable {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    private final AccountInfo accountInfo;
    private final String string;
    private final int number;

    public SignInResult(AccountInfo accountInfo, String string, int number) {
        this.accountInfo = accountInfo;
        this.string = string;
        this.number = number;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest);
        // A null account or string is left out of the data rather than written as an empty field,
        // while the int is always written with size 4.
        ParcelWriter.writeParcelable(dest, 1, accountInfo, flags, false);
        ParcelWriter.writeString(dest, 2, string, false);
        ParcelWriter.writeInt(dest, 3, number);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
