/*
 * Checks VipManager's subscription status and its subscribe dialog for a user with no purchases,
 * and then after a purchase is handed to the manager through PaidStore.deliver.
 * checkAndTryToSubscribe builds the manager and waits for its status callback. It then opens the
 * dialog, checks the price, button and renewal text, and taps pay. Both tests then require the
 * status to stay false, no result key to be reported and the store to record no purchase.
 */
package com.syrodex.voicepingpong2.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.android.billingclient.api.PaidStore;
import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefsHelper;
import app.util.VipManager;

public class VipManagerTest extends AppTestBase {
    /**
     * Every value the status callback reports, in order. List.of(false) means exactly one report,
     * of not subscribed.
     */
    private final List<Boolean> finished = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    /** A VipManager whose status check has finished, and its subscribe dialog after "Get VIP now". */
    private VipManager checkAndTryToSubscribe() {
        PrefsHelper.putInteger("user_id", server.store.addUser(DEVICE_ID).i("id"));
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        VipManager vip = new VipManager(host, finished::add);
        // The constructor starts the status check. Waiting for its report here keeps the dialog
        // and the later assertions from racing it.
        waitFor(() -> !finished.isEmpty());
        vip.showSubscribeDialog((key, text) -> results.add(key));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("$0.99/Month", ((TextView) dialog.findViewById(R.id.pay_content_bt)).getText().toString());
        assertEquals("Get VIP now", ((TextView) dialog.findViewById(R.id.pay_bt)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.pay_content_2_tv)).getText().toString().startsWith("Your subscription renews"));
        dialog.findViewById(R.id.pay_ll).performClick();
        assertFalse(dialog.isShowing());
        return vip;
    }

    @Test
    public void unpaidUserIsNotVipAndGetVipNowEndsCancelled() {
        VipManager vip = checkAndTryToSubscribe();
        assertEquals(List.of(false), finished);
        assertFalse(vip.isSubscribed());
        assertTrue(results.isEmpty());
        assertTrue(server.store.purchases.isEmpty());
    }

    @Test
    public void paidStoreIsStillRefusedByTheAppsSignatureCheck() throws Exception {
        VipManager vip = checkAndTryToSubscribe();
        // Delivers a "vip_month" purchase carrying this app's own package name. Even so, it must
        // not change the status, report a result or reach the store.
        PaidStore.deliver(vip, "vip_month", app().getPackageName());
        // Time for a purchaseSubscribe call to reach the server, had the check let it through.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(List.of(false), finished);
        assertFalse(vip.isSubscribed());
        assertTrue(results.isEmpty());
        assertTrue(server.store.purchases.isEmpty());
    }
}
