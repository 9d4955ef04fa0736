/*
 * Drives PurchaseManager's gift, message, like-or-ad and follow flows on a MainActivity against
 * the test server's in-memory store, and checks the keys its result callbacks report. Each test
 * signs in a user created on that store. The dialogs fill in asynchronously, so the tests poll
 * with waitFor before reading views or results. Outcomes are checked on the store's state, such as
 * purchases, likes count and follow refusal, as well as on the callback key.
 */
package com.syrodex.voicepingpong2.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import api.AdManager;
import app.util.PrefsHelper;
import app.util.PurchaseManager;

public class PurchaseManagerTest extends AppTestBase {
    /**
     * Holds the key from every result callback, in call order, so a test can compare whole
     * sequences such as ["follow", "subs"].
     */
    private final List<String> results = new ArrayList<>();
    private Activity host;
    private PurchaseManager purchases;
    /**
     * The signed-in user's store id. me + 1 is passed as the other party's id in the gift and
     * message flows.
     */
    private int me;

    @Before
    public void signedIn() {
        // The id is put in prefs before the activity is built, so it is already there when
        // MainActivity starts.
        me = server.store.addUser(DEVICE_ID).i("id");
        PrefsHelper.putInteger("user_id", me);
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        purchases = new PurchaseManager(host);
    }

    /**
     * Returns the latest dialog once its capture_scroll view is visible, which the tests take as
     * the point its contents are filled in.
     */
    private static Dialog loaded() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.capture_scroll).getVisibility() == View.VISIBLE);
        return dialog;
    }

    @Test
    public void giftDialogOffersEveryGemProductAndBuyingEndsBackUnpaid() {
        purchases.showGiftDialog("Ann", me + 1, (key, text) -> results.add(key));
        Dialog dialog = loaded();
        TextView item = dialog.findViewById(R.id.purchase_item_tv);
        assertEquals("$0.99 10 Gems", item.getText().toString());
        item.performClick();
        // Counts the store's products of type Gem; the alert list opened by the item tap must
        // offer exactly that many entries.
        long gems = server.store.products.stream().filter(p -> p.s("type").equals("Gem")).count();
        assertEquals(gems, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        // Tapping pay_ll ends this flow without a purchase: the callback reports "back" and
        // nothing is added to the store's purchases.
        dialog.findViewById(R.id.pay_ll).performClick();
        assertEquals(List.of("back"), results);
        assertFalse(dialog.isShowing());
        assertTrue(server.store.purchases.isEmpty());
    }

    @Test
    public void messagePurchaseEndsBackUnpaid() {
        purchases.showMessageDialog("Ann", me + 1, (key, text) -> results.add(key));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is tapped here; the flow ends on its own, so the test only waits for the
        // callback to report.
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("back"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void watchedAdsCreditGemsUpToTheRateLimitAndShareOpens() {
        // With one ad reward allowed per hour, the first watched ad credits one like and the
        // second is refused by the server.
        server.store.adRewardsPerHour = 1;
        purchases.showLikeAdDialog(true, new AdView(host), (key, text) -> results.add(key));
        loaded().findViewById(R.id.ad_ll).performClick();
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("ad"), results);
        assertEquals(1, server.store.users.get(me).i("available_likes_count"));

        purchases.showLikeAdDialog(false, new AdView(host), (key, text) -> results.add(key));
        Dialog dialog = loaded();
        dialog.findViewById(R.id.ad_ll).performClick();
        waitFor(() -> results.size() == 2);
        assertEquals("limit", results.get(1));
        // The refusal reaches the user as a toast carrying the server's message, and the likes
        // count stays at 1.
        assertEquals("Rate limit exceeded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store.users.get(me).i("available_likes_count"));

        purchases.showLikeAdDialog(false, new AdView(host), (key, text) -> results.add(key));
        loaded().findViewById(R.id.share_ll).performClick();
        // The share tap starts an activity. Its short class name, minus the ".activity." package
        // part, must be ShareActivity, and it is told "like" as where it came from.
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("ShareActivity", share.getComponent().getShortClassName().replace(".activity.", ""));
        assertEquals("like", share.getStringExtra("where"));
    }

    @Test
    public void followIsRefusedPastTheNonVipLimit() {
        // A follow limit of 1 lets Ann's follow through and refuses Bob's, which reports "subs"
        // instead of "follow".
        server.store.followLimit = 1;
        int ann = server.store.addUser("ann").i("id"), bob = server.store.addUser("bob").i("id");
        purchases.followUser("Ann", ann, false, (key, text) -> results.add(key));
        waitFor(() -> results.size() == 1);
        purchases.followUser("Bob", bob, false, (key, text) -> results.add(key));
        waitFor(() -> results.size() == 2);
        assertEquals(List.of("follow", "subs"), results);
        // The follow flow also leaves an interstitial ad in AdManager.
        assertNotNull(AdManager.getInterstitialAd());
    }
}
