package app.util;

import android.os.Handler;

/**
 * Delayed close for five stars: cancels, reports (1, rating) read at run time, then empties its
 * handler.
 */
class Star5DismissTask implements Runnable {
    final Star5ClickListener clickListener;

    final Handler handler;

    Star5DismissTask(Star5ClickListener clickListener, Handler handler) {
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
