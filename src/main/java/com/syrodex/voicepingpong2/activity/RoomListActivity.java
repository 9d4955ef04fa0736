package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;
import app.follow.RoomAdapter;
import app.model.UserProfile;
import app.model.VoiceMessage;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inbox: the user's rooms, one page each, paged endlessly by RoomAdapter. A played message
 * comes back (1010) to its room's list; a reply (2222), a deleted room or a report reloads the rooms.
 */
public class RoomListActivity extends AppCompatActivity {
    private ArrayList<UserProfile> rooms = new ArrayList<>();
    private RoomAdapter adapter;
    private ViewPager2 viewPager;
    private LinearLayout placeholderLayout, headerLayout;
    private ServerApi api;
    private final Handler timeHandler = new Handler(Looper.getMainLooper());
    // The "{minutes} minutes ago" labels of the room on screen are worked out again each minute.
    private final Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            adapter.updateTimeLabels(viewPager.getCurrentItem());
            timeHandler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        PrefsHelper.getInstance(this);
        api = new ServerApi(this);
        ((TextView) findViewById(R.id.room_title_tv)).setText(new LocalizedStrings(this).localize("Messages"));
        placeholderLayout = findViewById(R.id.placeholder_ll);
        headerLayout = findViewById(R.id.header_ll);
        viewPager = findViewById(R.id.room_vp);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                adapter.updateTimeLabels(position);
            }
        });
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadRooms(0);
    }

    /** Fetches the rooms and shows them from the page of roomId, or the first room. */
    private void loadRooms(final int roomId) {
        timeHandler.removeCallbacks(timeUpdate);
        // RoomAdapter hides the placeholder and shows the pager once the first room's records are
        // in; until then the pager takes no swipes.
        placeholderLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        viewPager.setUserInputEnabled(false);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        api.getRoomList(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("proc") != 0) return;
                    rooms = new ArrayList<>();
                    int start = 0;
                    JSONArray list = new JSONArray(json.getString("room_list"));
                    for (int i = 0; i < list.length(); i++) {
                        UserProfile room = new UserProfile();
                        room.populate(list.getJSONObject(i));
                        if (room.getUserId() == roomId) start = i;
                        rooms.add(room);
                    }
                    if (rooms.isEmpty()) {
                        showEmpty();
                        return;
                    }
                    if (adapter != null) adapter.unregister();
                    adapter = new RoomAdapter(RoomListActivity.this, rooms, placeholderLayout, headerLayout, viewPager);
                    adapter.setListener(new RoomAdapter.RoomRemovedListener() {
                        @Override
                        public void onRoomDeleted(UserProfile user) {
                            rooms.remove(user);
                            if (rooms.isEmpty()) {
                                finish();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    viewPager.setAdapter(adapter);
                    // With more than one room the pages repeat without end; starting far from 0
                    // lets the user page back as well as forward.
                    viewPager.setCurrentItem(rooms.size() > 1 ? rooms.size() * 1000 + start : 0, false);
                    timeHandler.postDelayed(timeUpdate, 60000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showEmpty() {
        findViewById(R.id.placeholder_pb).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.placeholder_tv)).setText(new LocalizedStrings(this).localize("No messages"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || adapter == null) return;
        if (requestCode == 1010 && data.hasExtra("record")) {
            // The played message, now read and perhaps rated, goes back to its row; this also lets
            // the list open the next message.
            adapter.updateRecording((VoiceMessage) data.getSerializableExtra("record"), data.getIntExtra("position", 0), data.getIntExtra("room_id", 0));
        } else if (requestCode == 1010 || requestCode == 2222) {
            loadRooms(data.getIntExtra("room_id", 0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeHandler.removeCallbacks(timeUpdate);
        if (adapter != null) adapter.unregister();
    }

    /** Opened from a notice, this screen is the task's first; leaving it goes home. */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
