// Stand-in for Google Play services' Task: an already finished task whose listeners are called
// on the main thread, as the real one does.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        // A failure of another exception type returns null here; Play services throws
        // RuntimeExecutionException.
        if (type.isInstance(exception)) throw type.cast(exception);
        return result;
    }

    /**
     * The activity is ignored; Play services unregisters on its stop.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        MAIN.post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) MAIN.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) MAIN.post(() -> listener.onFailure(exception));
        return this;
    }
}
