package app.util;

import android.os.Handler;

/**
 * Runs 500 ms after the tap: cancels the dialog, reports (1, rating) and clears its handler.
 */
class Star4DismissTask implements Runnable {
    final Star4ClickListener clickListener;

    final Handler handler;

    Star4DismissTask(Star4ClickListener clickListener, Handler handler) {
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
