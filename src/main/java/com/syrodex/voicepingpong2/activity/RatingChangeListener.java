/*
 * Turns each rating bar change into a rateApp request and hands the float rating on to
 * RatingSaveCallback. It reuses the activity's progress view and parameter list through the
 * activity's static accessors.
 */
package com.syrodex.voicepingpong2.activity;

import android.view.View;
import android.widget.RatingBar;

import org.apache.http.message.BasicNameValuePair;
import app.util.PrefsHelper;

class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    final RateAppActivity activity;

    RatingChangeListener(RateAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        RateAppActivity.getProgressLayout(activity).setVisibility(View.VISIBLE);
        RateAppActivity.getParams(activity).clear();
        RateAppActivity.getParams(activity).add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        // The score is truncated to an int, so 3.5 is sent as "3"; the unrounded rating goes to
        // the callback.
        RateAppActivity.getParams(activity).add(new BasicNameValuePair("score", String.valueOf((int) (rating))));
        RateAppActivity.getApiClient(activity).rateApp(RateAppActivity.getParams(activity), new RatingSaveCallback(this, rating));
    }
}
