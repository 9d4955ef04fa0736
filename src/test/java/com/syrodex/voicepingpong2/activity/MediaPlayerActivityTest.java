/*
 * Tests the voice message player, opened the way the inbox opens it: tap the first inbox row, wait
 * for the for-result start that follows the download, then build MediaPlayerActivity from that
 * intent. Each test starts with one voice message from Bob in his room with me. The checks cover
 * the play and pause icon, the like and read flags on the server row, the profile and reply
 * starts, report and delete, and the private MediaPlayer reaching END when the screen is closed
 * and destroyed.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import server.Store;

public class MediaPlayerActivityTest extends VoiceTestBase {
    /**
     * The server rows are kept so assertions can read what the player changed, such as
     * message.i("is_read").
     */
    private Store.Row bob, room, message;

    @Before
    public void messageFromBob() {
        bob = server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1);
        room = room(bob, me);
        message = voice(room, bob);
    }

    /** Opens the player the way the inbox does, after its download. */
    private MediaPlayerActivity play() {
        return opened().get();
    }

    /**
     * openInbox, records and row come from VoiceTestBase.
     */
    private ActivityController<MediaPlayerActivity> opened() {
        RoomListActivity inbox = openInbox();
        row(records(inbox), 0).findViewById(R.id.recording_ll).performClick();
        // The player starts only after the download ends, so the test polls for the request.
        waitFor(() -> shadowOf(inbox).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(inbox).getNextStartedActivityForResult().intent).setup();
    }

    private static MediaPlayer player(MediaPlayerActivity screen) throws Exception {
        // Reflection reads the activity's private player field; renaming that field breaks these
        // tests.
        Field player = MediaPlayerActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(screen);
    }

    private static int icon(MediaPlayerActivity player) {
        // The button's background resource shows whether it offers pause or play.
        return shadowOf(player.findViewById(R.id.startBtn).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playsPausesRatesMarksReadAndReplies() {
        MediaPlayerActivity player = play();
        // Playback begins on open, so the button first offers pause.
        assertEquals(R.drawable.ic_baseline_pause_24, icon(player));
        player.findViewById(R.id.startBtn).performClick();
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.like_iv).getVisibility());

        player.findViewById(R.id.like_iv).performClick();
        // Liking is sent to the server. The test waits until the like button is disabled and the
        // message row shows is_read 1.
        waitFor(() -> !player.findViewById(R.id.like_iv).isEnabled() && message.i("is_read") == 1);
        assertEquals(1, message.i("like.is_like"));
        // Once one rating is sent, the dislike button is disabled as well.
        assertFalse(player.findViewById(R.id.dislike_iv).isEnabled());

        player.findViewById(R.id.popup_profile_img_iv).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(bob.i("id"), profile.intent.getIntExtra("user_id", 0));

        // Reply stays disabled until playback has run to its end.
        assertFalse(player.findViewById(R.id.reply_btn_ll).isEnabled());
        player.findViewById(R.id.startBtn).performClick();
        // idle(4) from the base class lets playback finish; afterwards the icon returns to play
        // and reply can be tapped.
        idle(4);
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(player));
        player.findViewById(R.id.reply_btn_ll).performClick();
        ShadowActivity.IntentForResult reply = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(ReplyPostActivity.class.getName(), reply.intent.getComponent().getClassName());
        // A reply result with "reply" set to "ok" and a room_id closes the player and passes the
        // same room id back to its caller.
        shadowOf(player).receiveResult(reply.intent, Activity.RESULT_OK, new Intent().putExtra("reply", "ok").putExtra("room_id", room.i("id")));
        assertTrue(player.isFinishing());
        assertEquals(room.i("id"), shadowOf(player).getResultIntent().getIntExtra("room_id", 0));
    }

    @Test
    public void reportAndDeleteCloseThePlayer() {
        MediaPlayerActivity player = play();
        player.findViewById(R.id.report_btn).performClick();
        // Choosing a reason in the report dialog sends the report; the player then finishes with
        // RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report_3_tv).performClick();
        waitFor(player::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(message.s("id"), server.store.reports.get(0).s("report_recording_id"));

        MediaPlayerActivity again = play();
        again.findViewById(R.id.remove_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(again::isFinishing);
        // Deleting the room's only message leaves the store with no rooms, and the room id goes
        // back in the result.
        assertTrue(server.store.rooms.isEmpty());
        assertEquals(room.i("id"), shadowOf(again).getResultIntent().getIntExtra("room_id", 0));
    }

    @Test
    public void closingOrGoingBackAfterTheEndReleasesThePlayer() throws Exception {
        ActivityController<MediaPlayerActivity> screen = opened();
        MediaPlayer played = player(screen.get());
        // The close button followed by the destroy lifecycle leaves the player in END.
        screen.get().findViewById(R.id.popup_close_iv).performClick();
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());

        ActivityController<MediaPlayerActivity> again = opened();
        MediaPlayer ended = player(again.get());
        // This time playback runs to its end before back is pressed, and the player still reaches
        // END.
        idle(4);
        again.get().onBackPressed();
        again.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
    }
}
