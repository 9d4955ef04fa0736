/*
 * Wraps one PendingIntent as a parcelable object whose only field, id 1, holds the intent's own
 * parcel data.
 */
package app.signin;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.BaseParcelable;
import app.parcel.ParcelWriter;

/** Carries the PendingIntent of a sign-in step, written as field 1. */
public final class IntentHolder extends BaseParcelable {
    public static final Parcelable.Creator<IntentHolder> CREATOR = new IntentResultCreator();
    private final PendingIntent pendingIntent;

    public IntentHolder(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest);
        // With writeNull false, a null intent writes no field at all, leaving an object of size 0.
        ParcelWriter.writeParcelable(dest, 1, pendingIntent, flags, false);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
