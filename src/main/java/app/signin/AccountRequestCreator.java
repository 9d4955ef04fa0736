/*
 * Turns parcel data into an AccountRequest. It reads the object's end, then loops over field
 * headers, reading the three strings, the scope list, the account and the PendingIntent by id.
 * Finally it checks that the position landed on the end. Any field that is absent, or written as
 * an empty field, leaves its value null in the constructor call.
 */
package app.signin;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

import app.parcel.ParcelReader;

/** Reads the fields 1 to 6 AccountRequest writes, in any order; unknown ids are skipped. */
public class AccountRequestCreator implements Parcelable.Creator<AccountRequest> {
    @Override
    public AccountRequest createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String accountName = null;
        String token = null;
        String sessionId = null;
        List<String> scopes = null;
        GoogleSignInAccount account = null;
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // A repeated id overwrites the earlier value, so the last one read wins.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    accountName = ParcelReader.createString(parcel, header);
                    break;
                case 2:
                    token = ParcelReader.createString(parcel, header);
                    break;
                case 3:
                    sessionId = ParcelReader.createString(parcel, header);
                    break;
                case 4:
                    scopes = ParcelReader.createStringList(parcel, header);
                    break;
                case 5:
                    // The nested parcelable is read by its own CREATOR, and readField then moves
                    // to the declared field end however much that creator consumed.
                    account = ParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                    break;
                case 6:
                    pendingIntent = ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Throws ReadException if the last field's declared size carried the position past end.
        ParcelReader.ensureAtEnd(parcel, end);
        return new AccountRequest(accountName, token, sessionId, scopes, account, pendingIntent);
    }

    @Override
    public AccountRequest[] newArray(int size) {
        return new AccountRequest[size];
    }
}
