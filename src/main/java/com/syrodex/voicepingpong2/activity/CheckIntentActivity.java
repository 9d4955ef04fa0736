/*
 * Routes a launch intent to the next screen and then closes. It handles a VIEW deep link whose
 * host is "profile" and an intent with an "fcm" extra. The target depends on whether
 * ApiConfig.appContext is set and on the stored is_edited flag: IntroActivity when there is no app
 * context, JoinActivity when is_edited is false, and otherwise the profile, room list or main
 * screen. PrefsHelper.getInstance is called with this activity before any flag is read.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;

import app.util.PrefsHelper;

import config.ApiConfig;

public class CheckIntentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_check_intent);
        PrefsHelper.getInstance(this);
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && data.getHost().equals("profile")) {
                // When ApiConfig.appContext is null, IntroActivity is started instead, and it receives
                // the same extra.
                if (ApiConfig.appContext != null) {
                    if (PrefsHelper.getBoolean("is_edited", false)) {
                        Intent profileIntent = new Intent(this, ProfileActivity.class);
                        profileIntent.putExtra("p", data.getQueryParameter("p"));
                        startActivity(profileIntent);
                    } else {
                        // JoinActivity gets no "p" extra, so the profile id from the link is not
                        // passed on in this case.
                        Intent joinIntent = new Intent(this, JoinActivity.class);
                        joinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(joinIntent);
                    }
                } else {
                    Intent introIntent = new Intent(this, IntroActivity.class);
                    introIntent.putExtra("p", data.getQueryParameter("p"));
                    startActivity(introIntent);
                }
            } else {
                // An unknown VIEW link returns before finish, so this activity stays on screen; an
                // intent with neither a VIEW action nor an "fcm" extra does the same.
                return;
            }
        } else if (intent.hasExtra("fcm")) {
            if (ApiConfig.appContext != null) {
                if (PrefsHelper.getBoolean("is_edited", false)) {
                    // The value "msg" opens the room list; any other value is forwarded to
                    // MainActivity under the same "fcm" key.
                    if (intent.getExtras().getString("fcm").equals("msg")) {
                        Intent roomListIntent = new Intent(this, RoomListActivity.class);
                        roomListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(roomListIntent);
                    } else {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.putExtra("fcm", intent.getExtras().getString("fcm"));
                        startActivity(mainIntent);
                    }
                } else {
                    Intent joinIntent = new Intent(this, JoinActivity.class);
                    joinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(joinIntent);
                }
            } else {
                Intent introIntent = new Intent(this, IntroActivity.class);
                introIntent.putExtra("fcm", intent.getExtras().getString("fcm"));
                startActivity(introIntent);
            }
        } else {
            return;
        }
        // Reached only after a target activity has been started.
        finish();
    }
}
