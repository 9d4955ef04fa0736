package app.util;

import android.os.Handler;

/**
 * Closes the appraisal dialog and reports (1, rating), reading rating when it runs, not at the
 * tap.
 */
class Star1DismissTask implements Runnable {
    final Star1ClickListener clickListener;

    final Handler handler;

    Star1DismissTask(Star1ClickListener clickListener, Handler handler) {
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
