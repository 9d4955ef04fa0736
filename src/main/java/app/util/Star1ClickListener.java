/*
 * Handles a tap on the first of the appraisal dialog's five stars. It stores rating 1 in the
 * DialogHelper, paints star 1 with star_2 and the rest with star_1, then posts Star1DismissTask.
 * That task closes the dialog 500 ms later and reports onResult(1, rating), unless the dialog has
 * already closed.
 */
package app.util;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import api.ResultCallback;
import com.syrodex.voicepingpong2.R;

class Star1ClickListener implements View.OnClickListener {
    final DialogHelper dialogHelper;

    final Button star4;

    final Button star3;

    final Button star1;

    final Button star2;

    final AlertDialog dialog;

    final Button star5;

    final ResultCallback callback;

    Star1ClickListener(DialogHelper dialogHelper, Button star1, Button star2, Button star3, Button star4, Button star5, AlertDialog dialog, ResultCallback callback) {
        this.dialogHelper = dialogHelper;
        this.star1 = star1;
        this.star2 = star2;
        this.star3 = star3;
        this.star4 = star4;
        this.star5 = star5;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        DialogHelper.setRating(dialogHelper, 1);
        this.star1.setBackgroundResource(R.drawable.star_2);
        this.star2.setBackgroundResource(R.drawable.star_1);
        this.star3.setBackgroundResource(R.drawable.star_1);
        this.star4.setBackgroundResource(R.drawable.star_1);
        this.star5.setBackgroundResource(R.drawable.star_1);
        Handler handler = new Handler();
        // Each tap gets a new Handler, so the task's removeCallbacksAndMessages clears only this
        // tap's queue and leaves tasks posted by other star taps alone.
        handler.postDelayed(new Star1DismissTask(this, handler), 500);
    }
}
