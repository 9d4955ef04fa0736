/*
 * Checks that each parcelable writes and reads back through its CREATOR. write marshals a value
 * into a fresh parcel and rewinds it, and read demands that the creator consume every written
 * byte. assertRoundTrip compares the bytes of the original with those of the copy, while
 * AccountRequest is compared with equals. The second test corrupts an object's declared length and
 * expects the reader to throw.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.signin.AccountInfo;
import app.signin.AccountRequest;
import app.signin.IntentHolder;
import app.signin.SignInResult;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    private static Parcel write(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it the creator would begin reading at the end of what was
        // just written.
        parcel.setDataPosition(0);
        return parcel;
    }

    private static <T> T read(Parcel parcel, Parcelable.Creator<T> creator) {
        T value = creator.createFromParcel(parcel);
        // A creator that reads too little or too far leaves the position off the data size, and
        // that fails here.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        return value;
    }

    // Equal when what was read back writes the same bytes again.
    private static <T extends Parcelable> void assertRoundTrip(T value, Parcelable.Creator<T> creator) {
        assertArrayEquals(write(value).marshall(), write(read(write(value), creator)).marshall());
    }

    @Test
    public void eachObjectReadsBackEqual() throws ApiException {
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 1,
                new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        AccountRequest request = new AccountRequest("name", "token", "client", List.of("email", "profile"),
                GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("signin.account", "a@example.invalid"))
                        .getResult(ApiException.class), intent);
        assertEquals(request, read(write(request), AccountRequest.CREATOR));
        // All-null fields and an empty list must survive the trip, as full values do.
        AccountRequest bare = new AccountRequest(null, null, null, List.of(), null, null);
        assertEquals(bare, read(write(bare), AccountRequest.CREATOR));

        assertRoundTrip(new ParcelableOptions(3, true, 1234567890123L, false), ParcelableOptions.CREATOR);
        assertRoundTrip(new Result(Set.of(1, 2, 4), 7, new ArrayList<>(List.of(new ResultEntry())), 9,
                new ResultDetail()), Result.CREATOR);
        // Null list and detail slots, together with a one-element set.
        assertRoundTrip(new Result(Set.of(3), 0, null, 5, null), Result.CREATOR);
        // The intent's bytes differ on each write, so field 1 of the rewritten holder is compared.
        Parcel holder = write(read(write(new IntentHolder(intent)), IntentHolder.CREATOR));
        // Steps past the holder's object header, so that the position rests on the header of its
        // first field.
        ParcelReader.validateObjectHeader(holder);
        assertEquals(intent, ParcelReader.createParcelable(holder, ParcelReader.readHeader(holder), PendingIntent.CREATOR));
        assertRoundTrip(new SignInResult(new AccountInfo(), "session", 2), SignInResult.CREATOR);
    }

    @Test
    public void aFieldRunningPastTheObjectEndIsAnOverread() {
        Parcel parcel = write(new Result(Set.of(1), 7, null, 0, null));
        // The object holds one int field of 8 bytes; declare only 4.
        parcel.setDataPosition(4);
        // The reader must measure the field against the object's declared end and throw
        // ReadException rather than read on.
        parcel.writeInt(4);
        parcel.setDataPosition(0);
        assertThrows(ParcelReader.ReadException.class, () -> Result.CREATOR.createFromParcel(parcel));
    }
}
