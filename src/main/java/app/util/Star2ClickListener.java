/*
 * Handles a tap on the second star. It stores rating 2 and shows stars 1 and 2 as selected and the
 * others as not. After 500 ms, Star2DismissTask closes the dialog and reports onResult(1, rating)
 * if it is still showing.
 */
package app.util;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import api.ResultCallback;
import com.syrodex.voicepingpong2.R;

class Star2ClickListener implements View.OnClickListener {
    final DialogHelper dialogHelper;

    final Button star4;

    final Button star3;

    final Button star1;

    final Button star2;

    final AlertDialog dialog;

    final Button star5;

    final ResultCallback callback;

    Star2ClickListener(DialogHelper dialogHelper, Button star1, Button star2, Button star3, Button star4, Button star5, AlertDialog dialog, ResultCallback callback) {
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
        DialogHelper.setRating(this.dialogHelper, 2);
        this.star1.setBackgroundResource(R.drawable.star_2);
        this.star2.setBackgroundResource(R.drawable.star_2);
        this.star3.setBackgroundResource(R.drawable.star_1);
        this.star4.setBackgroundResource(R.drawable.star_1);
        this.star5.setBackgroundResource(R.drawable.star_1);
        Handler handler = new Handler();
        // The task reads the rating when it runs. Tapping star 2 and then star 5 inside the delay
        // therefore reports 5, and the later task returns early.
        handler.postDelayed(new Star2DismissTask(this, handler), 500);
    }
}
