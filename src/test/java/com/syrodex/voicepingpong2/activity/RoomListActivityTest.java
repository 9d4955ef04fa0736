/*
 * Tests RoomListActivity against the in-process server store set up by VoiceTestBase. twoRooms
 * seeds two rooms shared with the signed-in user. Each test opens the inbox, taps views and then
 * waits until the pager, the record list and the store agree. The helpers read the current page's
 * rows, swipe the pager and reach the activity's private RoomAdapter by reflection, so a test can
 * inspect the per-room record cache. Every test relies on the seeding: Bob's room is expected on
 * the first page and Cat's on the next.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.follow.RoomAdapter;
import app.model.UserProfile;
import app.model.VoiceMessage;
import server.Store;

public class RoomListActivityTest extends VoiceTestBase {
    /**
     * Recreated before every test: Bob and Cat are user rows, and bobRoom and catRoom are their
     * rooms with the signed-in user.
     */
    private Store.Row bob, cat, bobRoom, catRoom;

    @Before
    public void twoRooms() {
        bob = server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1);
        cat = server.store.addUser("dev-3", "nickname", "Cat", "is_edited", 1);
        // Bob's room is updated at 2000 and Cat's at 1000, and the tests expect the later value
        // first: Bob's room is on the opening page and Cat's follows it.
        bobRoom = room(bob, me).with("updated", 2000L);
        catRoom = room(cat, me).with("updated", 1000L);
        // Three records land in Bob's room and one in Cat's; the row counts of five and two
        // asserted later rest on these calls.
        voice(bobRoom, bob);
        voice(bobRoom, me);
        voice(bobRoom, bob);
        voice(catRoom, cat);
    }

    /**
     * Reads the title text of the row at this adapter position on the current page's record list,
     * so the position must be a row that has recordings_title_tv.
     */
    private static String title(RoomListActivity inbox, int position) {
        return ((TextView) row(records(inbox), position).findViewById(R.id.recordings_title_tv)).getText().toString();
    }

    /**
     * Swipes the pager with smooth scrolling, then waits for the new page's list to have rows,
     * because records for a page arrive only after it binds.
     */
    private static void page(RoomListActivity inbox, int item) {
        ((ViewPager2) inbox.findViewById(R.id.room_vp)).setCurrentItem(item, true);
        waitFor(() -> records(inbox).getChildCount() > 0);
    }

    /**
     * Reads the activity's private field named adapter; if that field is renamed, getDeclaredField
     * throws and every test using this helper fails.
     */
    private static RoomAdapter adapter(RoomListActivity inbox) throws Exception {
        Field adapter = RoomListActivity.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        return (RoomAdapter) adapter.get(inbox);
    }

    @Test
    public void roomsListedAndPagedWithTheirRecords() throws Exception {
        RoomListActivity inbox = openInbox();
        // Once at least one room exists the empty-state layout is hidden.
        assertEquals(View.GONE, inbox.findViewById(R.id.placeholder_ll).getVisibility());
        // Bob's room, newest first: three records, the ad before the last one, the footer.
        waitFor(() -> records(inbox).getChildCount() == 5);
        assertEquals("Bob", title(inbox, 0));
        // The ad, which has no icon, is still handed to its ad view.
        Field ad = NativeAdView.class.getDeclaredField("nativeAd");
        ad.setAccessible(true);
        assertNotNull(ad.get(row(records(inbox), 2).findViewById(R.id.my_ad_layout)));
        // Bob has no picture: his row shows the default one.
        assertEquals(R.drawable.ic_baseline_person_24, shadowOf(row(records(inbox), 0).findViewById(R.id.user_profile_iv).getBackground()).getCreatedFromResId());
        // Row 1 is titled Edit Profile instead of a nickname, and row 3, past the ad, is Bob's
        // again.
        assertEquals("Edit Profile", title(inbox, 1));
        assertEquals("Bob", title(inbox, 3));

        // Moves one page past the current one, which the seeding makes Cat's room.
        page(inbox, ((ViewPager2) inbox.findViewById(R.id.room_vp)).getCurrentItem() + 1);
        assertEquals(2, records(inbox).getChildCount());
        assertEquals("Cat", title(inbox, 0));
    }

    @Test
    public void deleteReportAndBlockActAndRefresh() {
        RoomListActivity inbox = openInbox();
        // Remove asks for confirmation first; the room is only deleted after the dialog's OK
        // button is tapped.
        inbox.findViewById(R.id.remove_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        // The wait needs both conditions: the room gone from the store, and the pager reloaded
        // onto Cat's two-row page.
        waitFor(() -> !server.store.rooms.contains(bobRoom) && records(inbox).getChildCount() == 2);
        assertEquals("Cat", title(inbox, 0));

        inbox.findViewById(R.id.report_btn).performClick();
        // The second reason in the report dialog is filed against the room now shown (Cat's) with
        // report number "2". The inbox then finishes and starts a new RoomListActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_2_tv).performClick();
        waitFor(inbox::isFinishing);
        assertEquals(RoomListActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", server.store.reports.get(0).s("report_no"));
        assertEquals(cat.s("id"), server.store.reports.get(0).s("report_user_id"));

        // A fresh inbox, still on Cat's room; the custom_content_tv entry of the report dialog
        // blocks Cat instead of filing a report.
        RoomListActivity again = openInbox();
        again.findViewById(R.id.report_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_content_tv).performClick();
        waitFor(again::isFinishing);
        assertEquals("Successfully blocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(cat.i("id"), server.store.blocks.get(0).i("block_user_id"));
        // With Bob's room deleted and Cat blocked, a new inbox has no rooms. The placeholder text
        // is filled in asynchronously, so the test waits for it to become non-empty.
        RoomListActivity empty = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        TextView placeholder = empty.findViewById(R.id.placeholder_tv);
        waitFor(() -> placeholder.getText().length() > 0);
        assertEquals("No messages", placeholder.getText().toString());
    }

    @Test
    public void giftAndFollowGoThroughPurchases() {
        RoomListActivity inbox = openInbox();
        // The gift row opens a plain dialog; it is dismissed so that only the follow flow's
        // dialogs matter below.
        inbox.findViewById(R.id.room_gift_ll).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        inbox.findViewById(R.id.follow_btn_ll).performClick();
        // Following writes a follow row for Bob into the store before the alert shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(bob.i("id"), server.store.follows.get(0).i("follow_user_id"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the follow alert leads the inbox to start ReplyPostActivity for a result,
        // with request code 2222, and the button then reads Following.
        waitFor(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult reply = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(ReplyPostActivity.class.getName(), reply.intent.getComponent().getClassName());
        assertEquals(2222, reply.requestCode);
        assertEquals("Following", ((TextView) inbox.findViewById(R.id.reply_btn)).getText().toString());
    }

    @Test
    public void playedMessageComesBackAndTheNextOneOpens() {
        RoomListActivity inbox = openInbox();
        // Tapping a record downloads its voice file into the cache's temp folder and then starts
        // the player for a result with request code 1010.
        row(records(inbox), 0).findViewById(R.id.recording_ll).performClick();
        waitFor(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult player = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(1010, player.requestCode);
        VoiceMessage played = (VoiceMessage) player.intent.getSerializableExtra("record");
        // The cached file's length must equal VOICE's length, so the whole download was written
        // before the player opened.
        assertEquals(VOICE.length, new File(inbox.getCacheDir(), "temp/" + player.intent.getStringExtra("filename")).length());

        // While the player is open the list takes no second tap.
        row(records(inbox), 3).findViewById(R.id.recording_ll).performClick();
        // Idles briefly so that any pending work from the second tap runs before the test checks
        // that no activity started.
        idle(1);
        assertNull(shadowOf(inbox).getNextStartedActivityForResult());

        played.setReadFlag(1);
        // The player's answer carries the edited message with its position and room id; once it is
        // handled, taps are accepted again.
        shadowOf(inbox).receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("ok", "ok")
                .putExtra("record", played).putExtra("position", 0).putExtra("room_id", bobRoom.i("id")));
        row(records(inbox), 3).findViewById(R.id.recording_ll).performClick();
        waitFor(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        // The position extra is the adapter row, so a tap on row 3 reports 3 with the ad row at 2
        // counted.
        assertEquals(3, shadowOf(inbox).getNextStartedActivityForResult().intent.getIntExtra("position", -1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void minuteTickRelabelsEveryMessagePastTheAdRow() throws Exception {
        // Dates every record 30 minutes back, 30 × 60000 = 1,800,000 ms before now.
        for (Store.Row record : server.store.records) record.put("date", System.currentTimeMillis() - 30 * 60000L);
        RoomListActivity inbox = openInbox();
        waitFor(() -> records(inbox).getChildCount() == 5);
        Field byRoom = RoomAdapter.class.getDeclaredField("recordingsByRoom");
        byRoom.setAccessible(true);
        // Blanks the cached "ago" label of every record in every room, and the rebind below shows
        // the blank. So a label read after idle(60) can only come from the periodic relabel.
        for (List<VoiceMessage> room : ((Map<Integer, List<VoiceMessage>>) byRoom.get(adapter(inbox))).values()) {
            for (VoiceMessage message : room) message.setDateAgo("");
        }
        ((RecyclerView) records(inbox)).getAdapter().notifyDataSetChanged();
        idle(60);
        // Positions 0, 1 and 3 are the three records; 2 is the ad row, which has no date view.
        for (int position : new int[]{0, 1, 3}) {
            assertEquals("30 minutes ago", ((TextView) row(records(inbox), position).findViewById(R.id.recording_date_tv)).getText().toString());
        }
    }

    @Test
    public void aHolderReboundBeforeItsRoomLoadsKeepsItsNewRoom() throws Exception {
        RoomListActivity inbox = openInbox();
        waitFor(() -> records(inbox).getChildCount() == 5);
        RoomAdapter adapter = adapter(inbox);
        int bobPage = ((ViewPager2) inbox.findViewById(R.id.room_vp)).getCurrentItem();
        // A standalone holder, created with the pager as its parent, so its binds can be driven
        // directly.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(inbox.findViewById(R.id.room_vp), 0);
        // Swiped on to Cat's room, which starts loading, and back to Bob's before Cat's answer.
        adapter.onBindViewHolder(holder, bobPage + 1);
        adapter.onBindViewHolder(holder, bobPage);
        Field byRoom = RoomAdapter.class.getDeclaredField("recordingsByRoom");
        byRoom.setAccessible(true);
        // Waits until Cat's records are in the adapter's cache, which shows that the load started
        // by the first bind has answered. The lambda turns the checked IllegalAccessException into
        // an AssertionError.
        waitFor(() -> {
            try {
                return ((Map<?, ?>) byRoom.get(adapter)).containsKey(catRoom.i("id"));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The holder was last bound to Bob's page, so Cat's late answer must leave its five Bob
        // rows in place.
        ViewGroup list = holder.itemView.findViewById(R.id.recordings_rv);
        assertEquals(5, list.getChildCount());
        assertEquals("Bob", ((TextView) row(list, 0).findViewById(R.id.recordings_title_tv)).getText().toString());
    }

    @Test
    public void aLastRoomGoneFromTheServerLeavesNoPage() {
        RoomListActivity inbox = openInbox();
        UserProfile gone = new UserProfile();
        // Builds a one-room list for user id 9999, which is absent from the store.
        gone.setBasicInfo(9999, 0, "Gone", false, "0", "", 0);
        ArrayList<UserProfile> rooms = new ArrayList<>();
        rooms.add(gone);
        ViewPager2 pager = inbox.findViewById(R.id.room_vp);
        // A new adapter over that list replaces the inbox's adapter. The test then waits for the
        // adapter to empty the list and checks that the pager keeps no page.
        pager.setAdapter(new RoomAdapter(inbox, rooms, null, inbox.findViewById(R.id.header_ll), pager));
        waitFor(rooms::isEmpty);
        idle(1);
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void replyInARoomWithNoRecordsOpensTheReplyScreen() {
        Store.Row dan = server.store.addUser("dev-4", "nickname", "Dan", "is_edited", 1);
        // Dan's room is updated at 3000, later than the others, so it opens first, and it has no
        // records; the single child asserted below is all its list shows.
        room(dan, me).with("updated", 3000L);
        RoomListActivity inbox = openInbox();
        assertEquals(1, records(inbox).getChildCount());
        inbox.findViewById(R.id.room_reply_ll).performClick();
        // No wait is needed here: with no records the reply screen starts straight from the click,
        // carrying Dan's profile as roomData.
        ShadowActivity.IntentForResult reply = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(ReplyPostActivity.class.getName(), reply.intent.getComponent().getClassName());
        assertEquals(dan.s("nickname"), ((UserProfile) reply.intent.getSerializableExtra("roomData")).getNickname());
    }

    @Test
    public void aFailedDownloadOpensNoPlayerAndLetsTheNextTapTry() {
        // Keeps a copy of the store's files before clearing them, so every download fails until
        // they are put back.
        Map<String, byte[]> files = new HashMap<>(server.store.files);
        server.store.files.clear();
        RoomListActivity inbox = openInbox();
        row(records(inbox), 0).findViewById(R.id.recording_ll).performClick();
        // The test waits for header_ll to become GONE as its sign that the failed tap has been
        // handled, then checks that no player started.
        waitFor(() -> inbox.findViewById(R.id.header_ll).getVisibility() == View.GONE);
        assertNull(shadowOf(inbox).getNextStartedActivityForResult());

        server.store.files.putAll(files);
        // After the files are restored the same row opens the player, so the failure did not leave
        // the list refusing taps.
        row(records(inbox), 0).findViewById(R.id.recording_ll).performClick();
        waitFor(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(inbox).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static long roomReceivers() {
        // Counts receivers registered for the "changeData" action on the application whose class
        // is nested in RoomAdapter.
        return shadowOf(app()).getReceiversForIntent(new Intent("changeData")).stream()
                .filter(r -> r.getClass().getEnclosingClass() == RoomAdapter.class).count();
    }

    @Test
    public void theInboxUnregistersItsReceiverOnReloadAndDestroy() {
        ActivityController<RoomListActivity> controller = Robolectric.buildActivity(RoomListActivity.class).setup();
        RoomListActivity inbox = controller.get();
        waitFor(() -> records(inbox).getChildCount() == 5);
        assertEquals(1, roomReceivers());
        inbox.findViewById(R.id.room_reply_ll).performClick();
        // A reply result for Bob's room makes the inbox reload its pager.
        shadowOf(inbox).receiveResult(shadowOf(inbox).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("reply", "ok").putExtra("room_id", bobRoom.i("id")));
        waitFor(() -> inbox.findViewById(R.id.room_vp).getVisibility() == View.VISIBLE && records(inbox).getChildCount() == 5);
        // Still exactly one receiver after the reload, so the old registration was removed before
        // the new one; destroy then brings the count to zero.
        assertEquals(1, roomReceivers());
        controller.pause().stop().destroy();
        assertEquals(0, roomReceivers());
    }
}
