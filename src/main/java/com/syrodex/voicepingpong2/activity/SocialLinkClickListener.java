/*
 * Handles the confirm button of the social-link dialog and keeps the dialog's views, the original
 * value and the link kind for SocialLinkResponseHandler to read. Unchanged text does nothing.
 * Otherwise it shows progress, disables the button, and posts the device fields plus one field
 * chosen by kind through updateInfo.
 */
package com.syrodex.voicepingpong2.activity;

import android.app.AlertDialog;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import api.ServerApi;

import app.util.PrefsHelper;

import java.util.ArrayList;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class SocialLinkClickListener implements View.OnClickListener {
    final SettingsActivity activity;
    final EditText text;
    final String value;
    final LinearLayout progressLayout;
    final Button button;
    final int kind;
    final AlertDialog dialog;

    SocialLinkClickListener(SettingsActivity activity, EditText text, String value,
                            LinearLayout progressLayout, Button button, int kind, AlertDialog dialog) {
        this.activity = activity;
        this.text = text;
        this.value = value;
        this.progressLayout = progressLayout;
        this.button = button;
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String inputText = text.getText().toString();
        // An unchanged value neither sends a request nor closes the dialog.
        if (inputText.equals(value)) {
            return;
        }

        progressLayout.setVisibility(View.VISIBLE);
        // The button stays disabled until a successful reply re-enables it, so repeated taps
        // cannot send the request twice.
        button.setEnabled(false);

        ServerApi serverApi = new ServerApi(activity);
        ArrayList<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
        requestParams.add(new BasicNameValuePair("device", "android"));
        requestParams.add(new BasicNameValuePair("os_version",
                PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
        requestParams.add(new BasicNameValuePair("device_id",
                PrefsHelper.getString("device_id",
                        Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID))));
        requestParams.add(new BasicNameValuePair("device_model",
                PrefsHelper.getString("device_model", Build.MODEL)));

        // Kinds 0 to 3 send an id field, kind 4 sends youtube_url and kind 5 (PayPal) sends
        // paypal_email, as AddLinkActivity's PayPal dialog does.
        switch (kind) {
            case 0:
                requestParams.add(new BasicNameValuePair("instagram_id", inputText));
                break;
            case 1:
                requestParams.add(new BasicNameValuePair("twitter_id", inputText));
                break;
            case 2:
                requestParams.add(new BasicNameValuePair("facebook_id", inputText));
                break;
            case 3:
                requestParams.add(new BasicNameValuePair("tiktok_id", inputText));
                break;
            case 4:
                requestParams.add(new BasicNameValuePair("youtube_url", inputText));
                break;
            case 5:
                requestParams.add(new BasicNameValuePair("paypal_email", inputText));
                break;
        }

        serverApi.updateInfo(requestParams, new SocialLinkResponseHandler(this));
    }
}
