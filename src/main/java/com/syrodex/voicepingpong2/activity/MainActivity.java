/*
 * Home screen. onResume refreshes the room count and posts newRecordCheck, which polls the server
 * at once and then every get_new_record_min minutes. onPause removes the callback, so polling only
 * runs while this screen is in front. Both requests send just the stored user_id, built fresh by
 * userParams. The room-count answer relabels the Messages button and sets the launcher badge. The
 * new-record answer sets the count line under the buttons.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;
import app.util.AppUiHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import config.ApiConfig;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: the way to a new voice message and to the inbox. While it is shown it looks for
 * new voice messages every get_new_record_min minutes and keeps the app icon's badge at the
 * number of unread ones.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private Button postButton, roomButton, peopleButton, settingsButton;
    private TextView newRecordText;
    private LocalizedStrings strings;
    private ServerApi api;
    /**
     * Tied to the main looper, so the check and its view updates run on the UI thread.
     */
    private final Handler checkHandler = new Handler(Looper.getMainLooper());
    private final Runnable newRecordCheck = new Runnable() {
        @Override
        public void run() {
            checkNewRecords();
            // The delay is in minutes times 60000 ms: a stored 5 gives 300000 ms, and 0 or a
            // negative value is raised to 1, giving 60000 ms.
            checkHandler.postDelayed(this, Math.max(1, PrefsHelper.getInteger("get_new_record_min", 1)) * 60000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Prefs are set up before onCreate reads app_score and create_app_time below.
        PrefsHelper.getInstance(this);
        // Set once the app is up: a link or notice opened from now on goes straight to its screen.
        ApiConfig.appContext = getApplicationContext();
        strings = new LocalizedStrings(this);
        api = new ServerApi(this);
        postButton = findViewById(R.id.post_bt);
        postButton.setText(strings.localize("Send Message"));
        postButton.setOnClickListener(this);
        roomButton = findViewById(R.id.room_bt);
        roomButton.setText(strings.localize("Messages"));
        roomButton.setOnClickListener(this);
        peopleButton = findViewById(R.id.people_bt);
        peopleButton.setText(strings.localize("People"));
        peopleButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.settings_bt);
        settingsButton.setText(strings.localize("Settings"));
        settingsButton.setOnClickListener(this);
        newRecordText = findViewById(R.id.new_record_tv);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(null);
        // The rating duty: an unrated app (app_score -1) asks for a rating three days after its first start.
        if (PrefsHelper.getInteger("app_score", -1) == -1 && System.currentTimeMillis() - PrefsHelper.getLong("create_app_time", System.currentTimeMillis(), "long") > 3 * 86400000L)
            startActivity(new Intent(this, RateAppActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRoomCount();
        // post, not postDelayed: each resume checks right away. onPause has removed the old
        // callback, so only one polling loop runs.
        checkHandler.post(newRecordCheck);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pending check, so polling does not go on behind other screens.
        checkHandler.removeCallbacks(newRecordCheck);
    }

    private ArrayList<NameValuePair> userParams() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        return params;
    }

    private void updateRoomCount() {
        api.getRoomCount(userParams(), new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("proc") == 0) {
                        // For example, room_count 3 shows as "Messages(3)".
                        roomButton.setText(strings.localize("Messages") + "(" + json.getInt("room_count") + ")");
                        // The badge uses unread_count, not room_count.
                        new AppUiHelper(MainActivity.this).sendBadgeCount(MainActivity.this, json.getInt("unread_count"));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void checkNewRecords() {
        api.getNewRecordList(userParams(), new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("proc") == 0) {
                        // record_list arrives as a string holding a JSON array; the count is its
                        // length.
                        int count = new JSONArray(json.getString("record_list")).length();
                        newRecordText.setText(String.format(strings.localize("{count} new voice messages"), count));
                        // The line shows only when at least one new message is waiting.
                        newRecordText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == postButton) {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra("kind", 0);
            startActivity(intent);
        } else if (view == roomButton) {
            startActivity(new Intent(this, RoomListActivity.class));
        } else if (view == peopleButton) {
            startActivity(new Intent(this, PeopleActivity.class));
        } else if (view == settingsButton) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }
}
