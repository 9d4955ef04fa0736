package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;

import app.util.PrefsHelper;

import config.ApiConfig;

/**
 * Entry point for profile deep links and notification taps. It routes to the right screen and then
 * finishes itself.
 */
public class CheckIntentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_check_intent);
        // PrefsHelper is set up with this context before the static reads below.
        PrefsHelper.getInstance(this);
        Intent intent = getIntent();
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && data.getHost().equals("profile")) {
                // When ApiConfig.config is null, IntroActivity is started instead, and it receives
                // the same extra.
                if (ApiConfig.config != null) {
                    if (PrefsHelper.getBoolean("is_edited", false)) {
                        Intent intent2 = new Intent(this, ProfileActivity.class);
                        intent2.putExtra("p", data.getQueryParameter("p"));
                        startActivity(intent2);
                    } else {
                        Intent intent3 = new Intent(this, JoinActivity.class);
                        // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
                        // (0x10000000 + 0x04000000).
                        intent3.setFlags(335544320);
                        startActivity(intent3);
                    }
                } else {
                    Intent intent4 = new Intent(this, IntroActivity.class);
                    intent4.putExtra("p", data.getQueryParameter("p"));
                    startActivity(intent4);
                }
            } else {
                // Other hosts return before finish(), so this activity stays open.
                return;
            }
        } else if (intent.hasExtra("fcm")) {
            if (ApiConfig.config != null) {
                if (PrefsHelper.getBoolean("is_edited", false)) {
                    // Only "msg" opens the room list. Any other value is passed on to
                    // MainActivity.
                    if (intent.getExtras().getString("fcm").equals("msg")) {
                        Intent intent5 = new Intent(this, RoomListActivity.class);
                        intent5.setFlags(335544320);
                        startActivity(intent5);
                    } else {
                        Intent intent6 = new Intent(this, MainActivity.class);
                        intent6.setFlags(335544320);
                        intent6.putExtra("fcm", intent.getExtras().getString("fcm"));
                        startActivity(intent6);
                    }
                } else {
                    Intent intent7 = new Intent(this, JoinActivity.class);
                    intent7.setFlags(335544320);
                    startActivity(intent7);
                }
            } else {
                Intent intent8 = new Intent(this, IntroActivity.class);
                intent8.putExtra("fcm", intent.getExtras().getString("fcm"));
                startActivity(intent8);
            }
        } else {
            return;
        }
        finish();
    }
}
