/*
 * Checks the rating screen, which opens with an appraisal dialog over a rating bar. A score given
 * through either is sent to the server and saved in preferences before the screen finishes. Five
 * stars also open the store page. Backing out sends 0, and the screen finishes only after that.
 * The last test checks when the home screen starts the rating screen.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.util.PrefsHelper;
import server.Store;

/** RateAppActivity, its rating bar and the appraisal dialog it opens with. */
public class RateAppTest extends AppTestBase {
    private Store.Row me;
    private RateAppActivity screen;

    @Before
    public void openRateApp() {
        // The store row is kept so the app_score the server writes can be read back.
        me = server.store.addUser(DEVICE_ID);
        PrefsHelper.putInteger("user_id", me.i("id"));
        screen = Robolectric.buildActivity(RateAppActivity.class).setup().get();
    }

    @Test
    public void theBarSendsItsScoreAndBackSendsZero() {
        // Cancelling the dialog leaves the bar, and 3.5 stars set there are sent and saved as 3.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.appraisal_cancel_bt).performClick();
        ((RatingBar) screen.findViewById(R.id.app_rate_rb)).setRating(3.5f);
        waitFor(screen::isFinishing);
        assertEquals(3, me.i("app_score"));
        assertEquals(3, (int) PrefsHelper.getInteger("app_score", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A score of 3 finishes the screen without opening the store page.
        assertNull(shadowOf(screen).getNextStartedActivity());

        RateAppActivity again = Robolectric.buildActivity(RateAppActivity.class).setup().get();
        // Back does not finish at once; the score 0 is sent first and the screen finishes
        // afterwards.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        waitFor(again::isFinishing);
        assertEquals(0, me.i("app_score"));
        assertEquals(0, (int) PrefsHelper.getInteger("app_score", -1));
    }

    @Test
    public void fiveStarsInTheAppraisalAreSentAndOpenTheStorePage() {
        Dialog appraisal = ShadowAlertDialog.getLatestAlertDialog();
        appraisal.findViewById(R.id.star5).performClick();
        // After star 5, 500 ms of main-looper time close the dialog and copy the rating to the
        // bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(appraisal.isShowing());
        assertEquals(5f, ((RatingBar) screen.findViewById(R.id.app_rate_rb)).getRating(), 0f);

        waitFor(screen::isFinishing);
        assertEquals(5, me.i("app_score"));
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.syrodex.voicepingpong2", store.getDataString());
    }

    @Test
    public void homeAsksAnUnratedUserThreeDaysAfterTheFirstStart() {
        long day = 86400000L;
        // Each case gives the saved app_score, the days since first start and whether home opens
        // the rating screen. Unrated after 1 day gives no; unrated after 4 days gives yes; a
        // stored 0 after 4 days gives no, so backing out counts as rated.
        Object[][] cases = {{-1, 1, false}, {-1, 4, true}, {0, 4, false}};
        for (Object[] c : cases) {
            PrefsHelper.putInteger("app_score", (int) c[0]);
            PrefsHelper.putLong("create_app_time", System.currentTimeMillis() - (int) c[1] * day, "long");
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(c[2], next != null && next.getComponent().getClassName().equals(RateAppActivity.class.getName()));
        }
    }
}
