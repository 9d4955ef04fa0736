/*
 * Holds a sign-in request (account name, token, session id, scopes, a GoogleSignInAccount and a
 * PendingIntent) in final fields, and writes it to a Parcel as numbered fields. equals and
 * hashCode cover all six values, so two requests built from equal parts match. Reading back goes
 * through CREATOR.
 */
package app.signin;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.List;

import app.parcel.BaseParcelable;
import app.parcel.ParcelWriter;

public final class AccountRequest extends BaseParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
    private final String token;
    private final String accountName;
    private final String sessionId;
    private final List scopes;
    private final PendingIntent pendingIntent;
    private final GoogleSignInAccount account;

    public AccountRequest(
            String accountName,
            String token,
            String clientId,
            List<String> scopes,
            GoogleSignInAccount account,
            PendingIntent pendingIntent
    ) {
        this.accountName = accountName;
        this.token = token;
        // The clientId argument is stored as sessionId; it has no getter and is used only by
        // equals, hashCode and writeToParcel.
        this.sessionId = clientId;
        // scopes is the only argument checked: a null list throws NullPointerException here, while
        // every other argument may be null.
        this.scopes = Preconditions.checkNotNull(scopes);
        this.pendingIntent = pendingIntent;
        this.account = account;
    }

    @Override
    public final boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; Objects.equal counts two
        // null fields as equal.
        if (!(obj instanceof AccountRequest)) {
            return false;
        }
        AccountRequest other = (AccountRequest) obj;
        return Objects.equal(accountName, other.accountName) &&
                Objects.equal(token, other.token) &&
                Objects.equal(sessionId, other.sessionId) &&
                Objects.equal(scopes, other.scopes) &&
                Objects.equal(pendingIntent, other.pendingIntent) &&
                Objects.equal(account, other.account);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(accountName, token, sessionId, scopes, pendingIntent, account);
    }

    public String getToken() {
        return token;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public String getAccountName() {
        return accountName;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start position returned here must be passed to finishObjectHeader after the fields
        // are written. Field numbers 1 to 6 must match the ids the creator reads.
        int start = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, getAccountName(), false);
        ParcelWriter.writeString(dest, 2, getToken(), false);
        ParcelWriter.writeString(dest, 3, sessionId, false);
        ParcelWriter.writeStringList(dest, 4, getScopes(), false);
        ParcelWriter.writeParcelable(dest, 5, getAccount(), flags, false);
        ParcelWriter.writeParcelable(dest, 6, getPendingIntent(), flags, false);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
