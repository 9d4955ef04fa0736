/*
 * Handles the server reply to a social-link update started by SocialLinkClickListener, reaching
 * the dialog's views, kind and activity through that listener's fields. On proc 0 it re-enables
 * the button, hides the progress row and keyboard, saves the id and URL for the link kind in
 * PrefsHelper, updates the matching SettingsActivity view and closes the dialog. Any other proc
 * leaves the progress row visible and the button disabled; a parse error restores both and says so.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import api.ApiCallback;

import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import org.json.JSONObject;

class SocialLinkResponseHandler implements ApiCallback {
    final SocialLinkClickListener listener;

    SocialLinkResponseHandler(SocialLinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int proc = jsonObject.getInt("proc");

            if (proc == 0) {
                listener.button.setEnabled(true);
                listener.progressLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) listener.activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(listener.text.getWindowToken(), 0);

                // Instagram takes the id and URL from the response and stores a missing or literal
                // null id as empty. Twitter, Facebook and TikTok store the typed text and build
                // the URL locally; for example, typing abc for Twitter gives twitter.com/abc. Kind
                // 4 stores nothing locally but still closes the dialog. Kind 5 stores the PayPal
                // email under the key AddLinkActivity uses.
                switch (listener.kind) {
                    case 0:
                        if (jsonObject.has("instagram_id") && !jsonObject.getString("instagram_id").equals("null")) {
                            PrefsHelper.putString("instagram_id", jsonObject.getString("instagram_id"));
                        } else {
                            PrefsHelper.putString("instagram_id", "");
                        }

                        if (jsonObject.has("instagram_url")) {
                            PrefsHelper.putString("instagram_url", jsonObject.getString("instagram_url"));
                        } else {
                            PrefsHelper.putString("instagram_url", "");
                        }

                        listener.activity.instagramValue.setText(PrefsHelper.getString("instagram_id", ""));
                        break;

                    case 1:
                        PrefsHelper.putString("twitter_id", listener.text.getText().toString());
                        PrefsHelper.putString("twitter_url", "twitter.com/" + listener.text.getText().toString());
                        listener.activity.twitterValue.setText(listener.text.getText().toString());
                        break;

                    case 2:
                        PrefsHelper.putString("facebook_id", listener.text.getText().toString());
                        PrefsHelper.putString("facebook_url", "www.facebook.com/profile.php?id=" +
                                listener.text.getText().toString());
                        listener.activity.facebookValue.setText(listener.text.getText().toString());
                        break;

                    case 3:
                        PrefsHelper.putString("tiktok_id", listener.text.getText().toString());
                        PrefsHelper.putString("tiktok_url", "tiktok.com/" + listener.text.getText().toString());
                        listener.activity.tiktokValue.setText(listener.text.getText().toString());
                        break;

                    case 5:
                        PrefsHelper.putString("paypal_email", listener.text.getText().toString());
                        listener.activity.paypalValue.setText(listener.text.getText().toString());
                        break;
                }

                listener.dialog.cancel();
            }
        } catch (Exception e) {
            listener.button.setEnabled(true);
            listener.progressLayout.setVisibility(View.GONE);
            Toast.makeText(listener.activity, new LocalizedStrings(listener.activity).localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
        }
    }
}
