/*
 * Drives the share screen and the notice list through Robolectric against the server's store. The
 * share test puts a link in prefs. It then checks three things: the share button starts a chooser
 * that wraps a plain send intent carrying that link, the copy button puts the link on the
 * clipboard, and tapping the link text copies it again once a dialog is confirmed. The notice test
 * seeds one server notice and two per-user push rows, one of them for another user. It expects
 * only the two rows for the signed-in user, the server notice first, each with a relative date.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.PrefsHelper;
import server.Store;

public class ShareAndNoticesTest extends AppTestBase {

    /**
     * Reads the text of the view with this id inside a row or window; a ClassCastException means
     * the id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void shareSendsAndCopiesTheLink() {
        // The share screen is expected to show and send the link stored under this key, so every
        // later assertion compares against this same string.
        PrefsHelper.putString("link_addr", "voicepingpong://profile?p=100001");
        // Started with the "where" extra, the screen is asserted to show the invite-reward
        // wording; setup() takes the activity through create, start and resume.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("where", "like")).setup().get();
        assertEquals("For each friend you invite, you get 100GEM.", text(share.getWindow().getDecorView(), R.id.share_content_tv));

        share.findViewById(R.id.share_iv).performClick();
        // The share goes through startActivityForResult, so it is read from the for-result queue.
        ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // ACTION_CHOOSER carries the real send intent in EXTRA_INTENT; unwrapping it checks the
        // payload rather than the chooser.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("voicepingpong://profile?p=100001", send.getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.main_point_copy_bt).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("voicepingpong://profile?p=100001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Clearing the clip first proves the following copy comes from tapping the link text and
        // not from the earlier copy button.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", ""));
        share.findViewById(R.id.main_point_url_tv).performClick();
        // The clipboard is checked only after the dialog's OK button, so the copy is tied to that
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals("voicepingpong://profile?p=100001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void noticesListServerNoticesThenTheUsersOwn() {
        Store.Row me = server.store.addUser(DEVICE_ID, "is_edited", 1);
        PrefsHelper.putInteger("user_id", me.i("id"));
        // One hour in milliseconds: the notice 3 hours back must read "3 hours ago" and the row 2
        // × 24 = 48 hours back "2 days ago".
        long hour = 3600_000L;
        server.store.notices.add(new Store.Row("title", "Welcome", "date", System.currentTimeMillis() - 3 * hour));
        server.store.fcm.add(new Store.Row("user_id", me.i("id"), "title", "Bob followed you", "date", System.currentTimeMillis() - 2 * 24 * hour));
        // Belongs to the next user id, so the count of 2 below fails if it leaks into the list.
        server.store.fcm.add(new Store.Row("user_id", me.i("id") + 1, "title", "Not mine", "date", System.currentTimeMillis()));

        FcmListActivity notices = Robolectric.buildActivity(FcmListActivity.class).setup().get();
        ViewGroup list = notices.findViewById(R.id.notice_rv);
        // The list fills asynchronously, so the wait lasts until a first row is laid out before
        // counting.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(2, list.getChildCount());
        assertEquals("Welcome", text(list.getChildAt(0), R.id.notice_tv));
        assertEquals("3 hours ago", text(list.getChildAt(0), R.id.notice_date_tv));
        assertEquals("Bob followed you", text(list.getChildAt(1), R.id.notice_tv));
        assertEquals("2 days ago", text(list.getChildAt(1), R.id.notice_date_tv));
        // The progress overlay must be gone once the rows are shown.
        assertEquals(View.GONE, notices.findViewById(R.id.progress_ll).getVisibility());
    }
}
