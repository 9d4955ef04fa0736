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
        assertEquals(2222, request.requestCode);
        ReplyPostActivity reply = Robolectric.buildActivity(ReplyPostActivity.class, request.intent).setup().get();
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

        Store.Row sent = server.store.records.get(1);
        assertEquals(room.i("id"), sent.i("room_id"));
        assertEquals(bob.i("id"), sent.i("receipt_user_id"));
        assertTrue(server.store.files.containsKey(sent.s("record_image_path").replace("_t.png", ".png")));
        assertEquals(room.i("id"), shadowOf(reply).getResultIntent().getIntExtra("room_id", 0));

        // Back in the room, the reply is among its records.
        shadowOf(inbox).receiveResult(request.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        waitFor(() -> records(inbox).getChildCount() == 4);
        assertEquals("Edit Profile", ((TextView) row(records(inbox), 2).findViewById(R.id.recordings_title_tv)).getText().toString());
    }
}
