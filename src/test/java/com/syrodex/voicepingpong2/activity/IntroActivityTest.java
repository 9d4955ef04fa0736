/*
 * Exercises the app's launch routing and its rule for restarting after an absence. launch starts
 * IntroActivity with a given intent and returns the next activity it starts, taken from the
 * application's queue. The tests vary the stored user row, the launch extras, the server's latest
 * version and the base URL, and check which screen opens. The later tests move CheckIntentActivity
 * and LockActivity through pause and resume, using the restart_date preference, to check when a
 * return sends the user back to IntroActivity.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.FileStorage;
import app.util.PrefsHelper;
import config.ApiConfig;

public class IntroActivityTest extends AppTestBase {

    /** Starts the launcher screen with the given launch intent and returns the screen it opens. */
    private Intent launch(Intent intent) {
        Robolectric.buildActivity(IntroActivity.class, intent).setup();
        // The next screen starts after asynchronous server calls, so the queue is polled until
        // something appears.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // The short class name is relative to the package, so .activity.JoinActivity becomes
        // JoinActivity.
        return intent.getComponent().getShortClassName().replace(".activity.", "");
    }

    @Test
    public void freshInstallSignsUpAtJoin() throws Exception {
        // No user exists for this device, so startup signs one up and opens JoinActivity.
        Intent next = launch(new Intent());

        assertEquals("JoinActivity", screen(next));
        int userId = PrefsHelper.getInteger("user_id", 0);
        assertEquals(DEVICE_ID, server.store.users.get(userId).s("device_id"));
        assertFalse(PrefsHelper.getBoolean("is_edited", true));
        assertEquals(server.url(), PrefsHelper.getString("upload_host", ""));
        // Parsing throws if the saved post_country file is not a valid JSON object, which fails
        // the test.
        new JSONObject(FileStorage.readTextFile(app(), "post_country"));
    }

    @Test
    public void returningUserIsRoutedByProfile() {
        // An edited profile with a bio voice goes to MainActivity, with fcm set to no.
        server.store.addUser(DEVICE_ID, "nickname", "Ann", "is_edited", 1, "bio_voice", "bio.mp3");
        Intent main = launch(new Intent());
        assertEquals("MainActivity", screen(main));
        assertEquals("no", main.getStringExtra("fcm"));

        // An fcm extra routes to RoomListActivity instead.
        assertEquals("RoomListActivity", screen(launch(new Intent().putExtra("fcm", "msg"))));

        // A p extra opens ProfileActivity and passes the same value on.
        Intent profile = launch(new Intent().putExtra("p", "100001"));
        assertEquals("ProfileActivity", screen(profile));
        assertEquals("100001", profile.getStringExtra("p"));

        // Without a bio voice the user goes to GoogleAuthActivity; once link_account is also set,
        // IntroduceActivity opens with where set to 0.
        server.store.userByDevice(DEVICE_ID).put("bio_voice", null);
        assertEquals("GoogleAuthActivity", screen(launch(new Intent())));

        server.store.userByDevice(DEVICE_ID).put("link_account", "ann@example.invalid");
        Intent introduce = launch(new Intent());
        assertEquals("IntroduceActivity", screen(introduce));
        assertEquals(0, introduce.getIntExtra("where", -1));
    }

    @Test
    public void updatePromptContinuesOrOpensStore() {
        server.store.addUser(DEVICE_ID, "is_edited", 1, "bio_voice", "bio.mp3");
        // The server reports a newer app version, so startup shows an update dialog before
        // routing.
        server.store.latestVersion = "9.0";

        Robolectric.buildActivity(IntroActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel skips the update and continues to MainActivity.
        dialog.findViewById(R.id.custom_dialog_cancel_btn).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("MainActivity", screen(shadowOf(app()).getNextStartedActivity()));

        Robolectric.buildActivity(IntroActivity.class).setup();
        // Waits for the second launch's own dialog, distinct from the first one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK opens the store page for this package.
        assertEquals(Uri.parse("market://details?id=com.syrodex.voicepingpong2"), store.getData());
    }

    @Test
    public void acceptedFlexibleUpdateContinuesStartup() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Consumes the first launch, JoinActivity, so the later peek can only see the launch that
        // follows the result.
        waitFor(() -> shadowOf(app()).getNextStartedActivity() != null);

        // The user accepted the offered update (request 5000); it downloads while startup goes on.
        intro.onActivityResult(5000, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("JoinActivity", screen(shadowOf(app()).getNextStartedActivity()));
    }

    @Test
    public void serverErrorLeavesTheProgressView() throws Exception {
        String url = ApiConfig.baseUrl;
        // Nothing listens on port 1 of the loopback address, so the first request fails.
        ApiConfig.baseUrl = "https://127.0.0.1:1";
        try {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
            // On failure the screen shows a toast, keeps the progress layout, starts nothing and
            // stays open.
            assertEquals(View.VISIBLE, intro.findViewById(R.id.progress_ll).getVisibility());
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertFalse(intro.isFinishing());
        } finally {
            // Restores the base URL in finally, so later tests reach the test server again.
            ApiConfig.baseUrl = url;
        }
    }

    /** Leaves the screen and comes back after a few milliseconds; returns the screen that opens. */
    private Intent comeBack(ActivityController<?> screen) throws InterruptedException {
        // Stops the screen and starts it again; the 5 ms sleep makes the absence longer than zero.
        screen.pause().stop();
        Thread.sleep(5);
        screen.restart().start().resume();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void longAbsenceRestartsAtIntro() throws Exception {
        ActivityController<CheckIntentActivity> screen = Robolectric.buildActivity(CheckIntentActivity.class).setup();
        // A brief absence starts nothing.
        assertNull(comeBack(screen));

        // With restart_date 0 any absence counts as long; LockActivity still starts nothing, while
        // CheckIntentActivity restarts IntroActivity with CLEAR_TOP.
        PrefsHelper.putInteger("restart_date", 0);
        assertNull(comeBack(Robolectric.buildActivity(LockActivity.class).setup()));
        Intent restart = comeBack(screen);
        assertEquals("IntroActivity", screen(restart));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void pauseAfterGoingBackIsNoAbsence() throws Exception {
        ActivityController<CheckIntentActivity> screen = Robolectric.buildActivity(CheckIntentActivity.class).setup();
        // Another screen comes in front and goes away again, which is a return by going back
        // rather than an absence.
        screen.pause();
        ActivityController<LockActivity> next = Robolectric.buildActivity(LockActivity.class).setup();
        screen.stop();
        next.pause();
        screen.restart().start().resume();
        next.stop().destroy();

        // Any time away counts as long now, yet a brief pause in front (a dialog) is no time away.
        PrefsHelper.putInteger("restart_date", 0);
        Thread.sleep(5);
        // A pause followed directly by a resume, with no stop, starts nothing even when
        // restart_date is 0.
        screen.pause().resume();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void checkIntentPassesLinksAndNoticesToIntro() {
        // The p query parameter of a deep link reaches IntroActivity as the p extra.
        Robolectric.buildActivity(CheckIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("voicepingpong://profile?p=100001"))).setup();
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals("IntroActivity", screen(link));
        assertEquals("100001", link.getStringExtra("p"));

        // A notice's fcm extra is passed on to IntroActivity unchanged.
        Robolectric.buildActivity(CheckIntentActivity.class, new Intent().putExtra("fcm", "msg")).setup();
        Intent notice = shadowOf(app()).getNextStartedActivity();
        assertEquals("IntroActivity", screen(notice));
        assertEquals("msg", notice.getStringExtra("fcm"));
    }
}
