/*
 * Handles the server's reply to a rating request made by RatingChangeListener. It hides the
 * progress view first. On proc 0 it saves the truncated rating as app_score, opens the store page
 * for a top rating, and finishes the activity with RESULT_OK.
 */
package com.syrodex.voicepingpong2.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import api.ApiCallback;
import app.util.PrefsHelper;

import org.json.JSONObject;

class RatingSaveCallback implements ApiCallback {
    final RatingChangeListener listener;
    final float rating;

    RatingSaveCallback(RatingChangeListener listener, float rating) {
        this.listener = listener;
        this.rating = rating;
    }

    @Override
    public void onResponse(String output) {
        RateAppActivity.getProgressLayout(this.listener.activity).setVisibility(View.GONE);
        // Any other proc or a parse failure is silent; the progress view is already hidden and the
        // screen stays open.
        try {
            JSONObject jsonObject = new JSONObject(output);
            if (jsonObject.getInt("proc") == 0) {
                PrefsHelper.putInteger("app_score", (int) this.rating);

                Intent returnIntent;
                // A top rating sends the user to the store page
                if (this.rating > 4.9) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syrodex.voicepingpong2"));
                    this.listener.activity.startActivity(intent);
                    returnIntent = new Intent();
                    this.listener.activity.setResult(Activity.RESULT_OK, returnIntent);
                    this.listener.activity.finish();
                } else {
                    returnIntent = new Intent();
                    this.listener.activity.setResult(Activity.RESULT_OK, returnIntent);
                    this.listener.activity.finish();
                }
            }
        } catch (Exception ex) {

        }
    }
}
