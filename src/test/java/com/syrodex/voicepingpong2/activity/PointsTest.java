/*
 * Drives the two earnings screens under Robolectric against the test server's store. Setup seeds
 * that store with the signed-in user, a share link in preferences, a gem price of 0.5 and 60
 * received gems. The main screen test clicks through, in order, the copy button, the link's
 * confirm dialog, the share chooser, the followers list and a withdrawal whose result makes the
 * screen reload its total. The second test has a screen show a gem count times the unit price.
 * Each test waits for the loading overlay to clear before reading views, since the figures come
 * from the server.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.EarningsInfo;
import app.util.PrefsHelper;
import server.Store.Row;

public class PointsTest extends AppTestBase {
    private static final String LINK = "https://link.example/ann";
    /**
     * Store id of the user created in setup; every gem row added by receive names it as the
     * receiver.
     */
    private int me;

    @Before
    public void earnedGems() {
        me = server.store.addUser(DEVICE_ID).i("id");
        PrefsHelper.putInteger("user_id", me);
        PrefsHelper.putString("link_addr", LINK);
        // With 60 gems at 0.5 each the earnings come to 30.0, the figure the withdrawal amount
        // carries in both tests.
        server.store.gemUnitPrice = 0.5;
        receive(60);
    }

    /**
     * Adds a new gem row from user 0 to the signed-in user, so that user's earnings on the server
     * grow by gems times the unit price.
     */
    private void receive(int gems) {
        server.store.gems.add(new Row("id", server.store.nextId(), "user_id", 0, "receipt_user_id", me, "count", gems,
                "room_id", 0, "date", System.currentTimeMillis(), "is_new", 1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reduces a started intent's target to the bare class name, e.g.
     * ".activity.FollowListActivity" becomes "FollowListActivity", for classes in the app's
     * activity package.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replace(".activity.", "");
    }

    @Test
    public void mainPointShowsEarningsAndOpensLinkFollowersAndWithdrawal() {
        ActivityController<MainPointActivity> controller = Robolectric.buildActivity(MainPointActivity.class,
                new Intent().putExtra("dollar", "30.0")).setup();
        MainPointActivity points = controller.get();
        waitFor(() -> points.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        assertEquals("Your earnings : $30.0", text(points, R.id.your_earned_tv));
        assertEquals(LINK, text(points, R.id.main_point_url_tv));

        points.findViewById(R.id.main_point_copy_bt).performClick();
        ClipboardManager clipboard = (ClipboardManager) points.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Empties the clipboard so the next check can only pass if the dialog's OK copies the link
        // again.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", ""));
        points.findViewById(R.id.main_point_url_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowActivity shadow = shadowOf(points);
        // Share starts a chooser whose wrapped intent carries the link as its text.
        points.findViewById(R.id.share_iv).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the earnings line opens the followers list with kind 0.
        points.findViewById(R.id.your_earned_tv).performClick();
        Intent followers = shadow.getNextStartedActivity();
        assertEquals("FollowListActivity", screen(followers));
        assertEquals(0, followers.getIntExtra("kind", -1));

        points.findViewById(R.id.withdraw_bt).performClick();
        ShadowActivity.IntentForResult withdraw = shadow.getNextStartedActivityForResult();
        assertEquals("WithdrawalActivity", screen(withdraw.intent));
        assertEquals(30.0, ((EarningsInfo) withdraw.intent.getSerializableExtra("amount")).getEarnings(), 0);

        // Twenty more gems raise the total to 80, so after the OK result from the withdrawal the
        // reloaded screen must read 80 × 0.5 = 40.0.
        receive(20);
        shadow.receiveResult(withdraw.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> text(controller.get(), R.id.your_earned_tv).equals("Your earnings : $40.0"));
    }

    @Test
    public void pointShowsGemsTimesUnitPriceAndOpensWithdrawal() {
        PointActivity point = Robolectric.buildActivity(PointActivity.class, new Intent().putExtra("gem", "10")).setup().get();
        waitFor(() -> point.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        // The 10 gems from the extra at 0.5 each give 5.0, shown both as the total and as the
        // worked product.
        assertEquals("Your earnings $5.0", text(point, R.id.your_earned_tv));
        assertEquals("$0.5 x 10 = $5.0", text(point, R.id.content_tv));

        point.findViewById(R.id.withdraw_bt).performClick();
        Intent withdraw = shadowOf(point).getNextStartedActivity();
        assertEquals("WithdrawalActivity", screen(withdraw));
        // The withdrawal amount is 30.0, the 60 seeded gems at 0.5, not the 5.0 built from the
        // extra.
        assertEquals(30.0, ((EarningsInfo) withdraw.getSerializableExtra("amount")).getEarnings(), 0);
    }
}
