/*
 * Exercises the room detail screen against the in-process test server's store. Before each test
 * the store holds me, Ann, room 700 from Ann to me with two voice records, and a gem row. openRoom
 * reaches the screen the way the app does: it loads Ann's profile, taps its records button, and
 * replays the intent that tap starts. Each test then taps views and checks the intents started,
 * the dialogs shown and the rows left in the store, so it covers the app's requests and their
 * answers together.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.model.UserProfile;
import app.model.VoiceMessage;
import app.util.PrefsHelper;
import server.Store.Row;

public class FollowDetailActivityTest extends AppTestBase {
    /**
     * Store ids from addUser, assigned afresh before every test; the seeded rows refer to them as
     * sender and receiver.
     */
    private int me, ann;

    @Before
    public void aRoomWithAnn() {
        me = server.store.addUser(DEVICE_ID, "nickname", "Me", "is_edited", 1).i("id");
        ann = server.store.addUser("ann", "nickname", "Ann", "is_edited", 1).i("id");
        // Signs the app in as me by storing my id under the user_id preference; the screens below
        // act on behalf of this id.
        PrefsHelper.putInteger("user_id", me);
        seedRoom();
        // Ann gave me 3 gems in room 700, marked new; the gem dialog in the first test must show
        // this 3.
        server.store.gems.add(new Row("id", 900, "user_id", ann, "receipt_user_id", me, "count", 3, "room_id", 700, "date", System.currentTimeMillis(), "is_new", 1));
    }

    private void seedRoom() {
        long now = System.currentTimeMillis();
        server.store.rooms.add(new Row("id", 700, "user_id", ann, "receipt_user_id", me, "date", now));
        // Adds records 800 and 801, each with a two-byte file at voice/v0.mp3 or voice/v1.mp3, so
        // downloading either message finds content on the server.
        for (int i = 0; i < 2; i++) {
            server.store.records.add(new Row("id", 800 + i, "room_id", 700, "user_id", ann, "receipt_user_id", me, "file_name", "v" + i + ".mp3",
                    "file_host", server.url(), "like.is_like", -1, "is_read", 0, "date", now));
            server.store.files.put("voice/v" + i + ".mp3", new byte[]{1, 2});
        }
    }

    /** Ann's profile as her follow row opens it, then its way to the room's messages. */
    private FollowDetailActivity openRoom() {
        UserProfile room = new UserProfile();
        room.setBasicInfo(700, ann, "Ann", true, "3", "us", 0);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class)
                .putExtra("user_id", ann).putExtra("roomData", room).putExtra("follow", true)).setup().get();
        // The records button is tapped only after the profile's main layout is visible, that is,
        // once its data has loaded.
        waitFor(() -> profile.findViewById(R.id.profile_main_ll).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.records_tv).performClick();
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        // Takes the launch the records tap made; this is the intent that openRoom later replays.
        Intent detail = shadowOf(profile).getNextStartedActivity();
        // Also drains the pending for-result record, so the peek in open and the assertNull in the
        // first test start from an empty queue.
        shadowOf(profile).getNextStartedActivityForResult();
        // The list extra is capped at 20 records: with the two seeded records it holds 2, and with
        // the 41 records of the third test it holds 20.
        assertEquals(Math.min(20, server.store.records.size()), ((ArrayList<?>) detail.getSerializableExtra("list")).size());
        return Robolectric.buildActivity(FollowDetailActivity.class, detail).setup().get();
    }

    /**
     * Taps the recording area of the given row and returns the for-result launch it causes,
     * waiting because that launch can come after an asynchronous step.
     */
    private static ShadowActivity.IntentForResult open(FollowDetailActivity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.follow_recordings_rv)).getChildAt(row).findViewById(R.id.recording_ll).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void showsTheRoomsMessagesOpensThemOneAtATimeAndItsGems() {
        FollowDetailActivity screen = openRoom();
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.user_nickname_tv)).getText().toString());
        assertEquals("Following", ((TextView) screen.findViewById(R.id.follow_reply_btn)).getText().toString());
        ShadowActivity.IntentForResult player = open(screen, 0);
        // The player is started with request code 1010; the result fed back later answers this
        // same launch.
        assertEquals(1010, player.requestCode);
        assertEquals(800, ((VoiceMessage) player.intent.getSerializableExtra("record")).getMessageId());

        ((RecyclerView) screen.findViewById(R.id.follow_recordings_rv)).getChildAt(1).findViewById(R.id.recording_ll).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // An OK result carrying the same record, position 0 and room 700 ends the first playback,
        // after which the second row opens message 801.
        shadowOf(screen).receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("ok", "ok")
                .putExtra("record", player.intent.getSerializableExtra("record")).putExtra("position", 0).putExtra("room_id", 700));
        assertEquals(801, ((VoiceMessage) open(screen, 1).intent.getSerializableExtra("record")).getMessageId());

        // The gem dialog's list shows the seeded row, whose count is 3.
        screen.findViewById(R.id.gem_count_ll).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        RecyclerView gems = (RecyclerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("3", ((TextView) gems.getChildAt(0).findViewById(R.id.gem_count_tv)).getText().toString());

        // Reply launches ReplyPostActivity with finish set to true.
        screen.findViewById(R.id.reply_btn_ll).performClick();
        Intent reply = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReplyPostActivity.class.getName(), reply.getComponent().getClassName());
        assertTrue(reply.getBooleanExtra("finish", false));
    }

    @Test
    public void deleteReportAndBlockAct() {
        FollowDetailActivity screen = openRoom();
        screen.findViewById(R.id.follow_report_btn).performClick();
        // The second reason in the report dialog is stored as report_no 2 against Ann, and the
        // screen finishes back to FollowListActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_2_tv).performClick();
        waitFor(screen::isFinishing);
        assertEquals(FollowListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, server.store.reports.get(0).i("report_no"));
        assertEquals(ann, server.store.reports.get(0).i("report_user_id"));

        FollowDetailActivity again = openRoom();
        again.findViewById(R.id.follow_remove_btn).performClick();
        // Confirming removal deletes room 700 from the store.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(again::isFinishing);
        assertEquals(FollowListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.store.rooms.isEmpty());

        // Removal emptied the rooms table, so room 700 is put back before the profile can open it
        // again.
        seedRoom();
        FollowDetailActivity last = openRoom();
        last.findViewById(R.id.follow_report_btn).performClick();
        // This choice in the report dialog blocks Ann and, unlike the plain report, returns to
        // RoomListActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_content_tv).performClick();
        waitFor(last::isFinishing);
        assertEquals(RoomListActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ann, server.store.blocks.get(0).i("block_user_id"));
    }

    /**
     * Drags 500 pixels down from the top through onInterceptTouchEvent so the layout starts its
     * refresh; the screen answers a refresh by loading the next page.
     */
    private static void pull(FollowDetailActivity screen) {
        SwipeRefreshLayout layout = screen.findViewById(R.id.next_recording_sl);
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500, 0));
    }

    @Test
    public void aReloadKeepsTheOlderPagesCursorAndAClosedRoomStopsListening() throws Exception {
        // Adds records 802 to 840, for 41 records in all, every one pointing at v0.mp3.
        for (int i = 2; i < 41; i++) {
            server.store.records.add(new Row("id", 800 + i, "room_id", 700, "user_id", ann, "receipt_user_id", me, "file_name", "v0.mp3",
                    "file_host", server.url(), "like.is_like", -1, "is_read", 0, "date", System.currentTimeMillis()));
        }
        FollowDetailActivity screen = openRoom();
        // Reads the private recordList by reflection, since the screen's loaded pages are visible
        // only through it.
        Field field = FollowDetailActivity.class.getDeclaredField("recordList");
        field.setAccessible(true);
        ArrayList<?> list = (ArrayList<?>) field.get(screen);
        // The first pull loads a second page of 20, taking the list from 20 to 40.
        pull(screen);
        waitFor(() -> list.size() == 40);
        // Keeps the element at index 39 so that a reload which replaces it can be detected.
        Object newest = list.get(39);
        // A message_reload broadcast for record 840 makes the screen fetch again; the wait ends
        // when index 39 holds a new object.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("changeData").putExtra("act", "message_reload").putExtra("record_id", "840"));
        waitFor(() -> list.get(39) != newest);
        // The next pull must resume from the older page's cursor: exactly one record remains,
        // giving 41 in all with 800 first.
        pull(screen);
        waitFor(() -> list.size() > 40);
        assertEquals(41, list.size());
        assertEquals(800, ((VoiceMessage) list.get(0)).getMessageId());

        // The number of changeData receivers is counted before a second screen goes through create
        // to destroy; an equal count afterwards shows that it unregisters what it registered.
        int listening = receivers();
        Robolectric.buildActivity(FollowDetailActivity.class, screen.getIntent()).setup().pause().stop().destroy();
        assertEquals(listening, receivers());
    }

    /**
     * Counts the receivers registered on the application whose filter includes the changeData
     * action.
     */
    private static int receivers() {
        return (int) shadowOf(app()).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("changeData")).count();
    }
}
