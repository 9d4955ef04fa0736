package app.util;

import android.os.Handler;

/**
 * After 500 ms, cancels the dialog and reports (1, current rating); a later star tap changes that
 * value.
 */
class Star2DismissTask implements Runnable {
    final Star2ClickListener clickListener;

    final Handler handler;

    Star2DismissTask(Star2ClickListener clickListener, Handler handler) {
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
