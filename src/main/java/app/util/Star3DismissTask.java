package app.util;

import android.os.Handler;

/**
 * Cancels the dialog, then reports (1, rating) using the helper's value at run time.
 */
class Star3DismissTask implements Runnable {
    final Star3ClickListener clickListener;

    final Handler handler;

    Star3DismissTask(Star3ClickListener clickListener, Handler handler) {
        this.clickListener = clickListener;
        this.handler = handler;
    }

    public void run() {
        // A dialog already closed by another star's task or a button reports nothing more.
        if (!this.clickListener.dialog.isShowing()) return;
        this.clickListener.dialog.cancel();
        this.clickListener.callback.onResult(1, DialogHelper.getRating(this.clickListener.dialogHelper));
        this.handler.removeCallbacksAndMessages(null);
    }
}
