/*
 * Follows a reply from the room list through ReplyPostActivity. The inbox opens the reply screen
 * for a result, and the test records and attaches photos. The reply must land in the same room,
 * addressed to the other user, and its result takes the inbox back to the room's records. A second
 * test makes the gem balance check fail and then the upload fail, checking each time that the
 * reply button comes back.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsHelper;
import config.ApiConfig;
import server.Store;

public class ReplyPostActivityTest extends VoiceTestBase {

    @Test
    public void replyWithPhotoLandsInTheRoomAndTheGiftBoxFollows() throws Exception {
        me.put("vip", 1);
        Store.Row bob = server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1);
        Store.Row room = room(bob, me);
        voice(room, bob);
        RoomListActivity inbox = openInbox();
        inbox.findViewById(R.id.room_reply_ll).performClick();
        ShadowActivity.IntentForResult request = shadowOf(inbox).getNextStartedActivityForResult();
        // The inbox opens the reply with request code 2222, and the same intent builds the reply
        // screen.
        assertEquals(2222, request.requestCode);
        ReplyPostActivity reply = Robolectric.buildActivity(ReplyPostActivity.class, request.intent).setup().get();
        // The header names the other user in the room.
        assertEquals("Reply to Bob...", ((TextView) reply.findViewById(R.id.reply_nickname_tv)).getText().toString());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.post_img_iv).getVisibility());

        attachPhotos(reply);
        record(reply, 3);
        ((CheckBox) reply.findViewById(R.id.post_gift_cb)).setChecked(true);
        reply.findViewById(R.id.reply_ll).performClick();
        // The gift box offers a message with Gems and opens the store's purchase, which the
        // unpaid store cancels: the reply then goes back to the room.
        waitFor(reply::isFinishing);
        Dialog gift = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) gift.findViewById(R.id.purchase_item_tv)).getText().toString().contains("Message with 1 Gem"));

        // Record 0 is Bob's voice set up before, so the reply is record 1. It keeps the room, goes
        // to Bob and has its full-size photo next to the _t.png thumbnail.
        Store.Row sent = server.store.records.get(1);
        assertEquals(room.i("id"), sent.i("room_id"));
        assertEquals(bob.i("id"), sent.i("receipt_user_id"));
        assertTrue(server.store.files.containsKey(sent.s("record_image_path").replace("_t.png", ".png")));
        // The result intent carries the room id back to the inbox.
        assertEquals(room.i("id"), shadowOf(reply).getResultIntent().getIntExtra("room_id", 0));

        // Back in the room, the reply is among its records.
        shadowOf(inbox).receiveResult(request.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        // Feeding the reply's own result code and data to the inbox reloads the room's records
        // until four rows show.
        waitFor(() -> records(inbox).getChildCount() == 4);
        assertEquals("Edit Profile", ((TextView) row(records(inbox), 2).findViewById(R.id.recordings_title_tv)).getText().toString());
    }

    @Test
    public void aFailedBalanceCheckOrUploadFreesTheReplyButton() throws Exception {
        Store.Row bob = server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1);
        voice(room(bob, me), bob);
        RoomListActivity inbox = openInbox();
        inbox.findViewById(R.id.room_reply_ll).performClick();
        ReplyPostActivity reply = Robolectric.buildActivity(ReplyPostActivity.class, shadowOf(inbox).getNextStartedActivityForResult().intent).setup().get();
        // Waits for the balance check that runs on opening to finish before the gem option is
        // chosen.
        waitFor(() -> reply.findViewById(R.id.checkbox_progress_ll).getVisibility() == View.GONE);
        record(reply, 2);
        // With the gem option checked, sending first calls the API. A missing path as baseUrl
        // fails that call, and the button must come back enabled with the overlay hidden.
        CheckBox gem = reply.findViewById(R.id.post_like_cb);
        gem.setChecked(true);
        String base = ApiConfig.baseUrl;
        ApiConfig.baseUrl = server.url() + "/none";
        try {
            reply.findViewById(R.id.reply_ll).performClick();
            waitFor(() -> reply.findViewById(R.id.reply_ll).isEnabled());
        } finally {
            // baseUrl is static, so it is put back in finally for the steps and tests that follow.
            ApiConfig.baseUrl = base;
        }
        assertEquals(View.GONE, reply.findViewById(R.id.progress_ll).getVisibility());

        // Without the gem option the failure comes from the upload host instead, which also shows
        // the connection toast.
        gem.setChecked(false);
        PrefsHelper.putString("upload_host", server.url() + "/none");
        reply.findViewById(R.id.reply_ll).performClick();
        waitFor(() -> reply.findViewById(R.id.reply_ll).isEnabled());
        assertEquals(View.GONE, reply.findViewById(R.id.progress_ll).getVisibility());
        assertEquals("Check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
    }
}
