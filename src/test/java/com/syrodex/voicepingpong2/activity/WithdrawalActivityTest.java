/*
 * Tests the withdrawal screen's checks and its request flow against the server store. Before each
 * test the user is added, the gem unit price set to 0.5 and 60 received gems recorded. After each
 * test ApiConfig.locale is reset. open builds the earnings from a JSON remaining_amount, starts
 * the screen with it and waits for the main layout. The first test walks the amount and handle
 * checks, then stores a request and cancels it. The second sets the kr locale and checks that the
 * bank form refuses a too-small amount.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.model.EarningsInfo;
import app.util.PrefsHelper;
import config.ApiConfig;
import server.Store.Row;

public class WithdrawalActivityTest extends AppTestBase {

    @Before
    public void earned() {
        int me = server.store.addUser(DEVICE_ID).i("id");
        PrefsHelper.putInteger("user_id", me);
        server.store.gemUnitPrice = 0.5;
        // One incoming gem row of 60 at unit price 0.5, addressed to this user through
        // receipt_user_id.
        server.store.gems.add(new Row("id", 1000, "user_id", 0, "receipt_user_id", me, "count", 60, "room_id", 0,
                "date", System.currentTimeMillis(), "is_new", 1));
    }

    @After
    public void noLocale() {
        // locale is a static field, so the kr value set by the bank test would otherwise carry
        // into later tests.
        ApiConfig.locale = null;
    }

    /** The withdrawal screen for these earnings, with its bank and price list loaded. */
    private static WithdrawalActivity open(double earnings) throws Exception {
        EarningsInfo info = new EarningsInfo();
        // remaining_amount is the earnings figure the screen checks: 5 is refused, while 30 covers
        // the $10 price shown first.
        info.parse(new JSONObject().put("remaining_amount", earnings));
        WithdrawalActivity screen = Robolectric.buildActivity(WithdrawalActivity.class, new Intent().putExtra("amount", info)).setup().get();
        // The screen counts as ready only once main_ll is visible.
        waitFor(() -> screen.findViewById(R.id.main_ll).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void withdraw(Activity screen) {
        screen.findViewById(R.id.withdraw_bt).performClick();
    }

    @Test
    public void payPalRulesThenARequestIsRecordedAndCancelled() throws Exception {
        withdraw(open(5));
        // With 5 earned the withdrawal is refused, and the toast quotes that amount.
        assertEquals("Cannot exceed $5.0!", ShadowToast.getTextOfLatestToast());

        WithdrawalActivity screen = open(30);
        // With no locale set the bank form stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.bank_ll).getVisibility());
        assertEquals("$10", ((TextView) screen.findViewById(R.id.price_tv)).getText().toString());
        TextView handle = screen.findViewById(R.id.paypal_account_et);
        withdraw(screen);
        assertEquals("Incorrect information", ShadowToast.getTextOfLatestToast());
        handle.setText("ann@example");
        // The field drops text containing "@", so the handle stays empty and the next check fails
        // again.
        assertEquals("", handle.getText().toString());
        // Reset so the next toast assertion cannot pass on the earlier toast.
        ShadowToast.reset();
        withdraw(screen);
        assertEquals("Incorrect information", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.withdrawals.isEmpty());

        handle.setText("ann123");
        withdraw(screen);
        // The waiting panel appears once the request is stored, and by then the activity result is
        // OK.
        waitFor(() -> screen.findViewById(R.id.wait_withdrawing_ll).getVisibility() == View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("paypal.me/ann123", ((TextView) screen.findViewById(R.id.paypal_id_tv)).getText().toString());
        Row request = server.store.withdrawals.get(0);
        // The request stores the bare handle without the prefix shown on screen, plus the price of
        // 10.
        assertEquals(List.of("requested", "ann123", 10), List.of(request.s("state"), request.s("paypal_account"), request.i("price")));

        screen.findViewById(R.id.cancel_withdraw_bt).performClick();
        waitFor(screen::isFinishing);
        // Cancelling updates the same stored row in place and finishes the screen.
        assertEquals("canceled", request.s("state"));
    }

    @Test
    public void koreanBankFormNeedsTenDollars() throws Exception {
        ApiConfig.locale = "kr";
        // A price of 5 goes first, so the 8 earned covers it and the refusal must come from the
        // bank form's own minimum.
        server.store.withdrawalPrices.add(0, 5);
        WithdrawalActivity screen = open(8);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_ll).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.paypal_ll).getVisibility());

        screen.findViewById(R.id.bank_tv).performClick();
        // Picks the first bank from the list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((TextView) screen.findViewById(R.id.bank_owner_et)).setText("Kim");
        ((TextView) screen.findViewById(R.id.bank_account_et)).setText("1002");
        withdraw(screen);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("$10 이상부터 출금할 수 있습니다.", ((TextView) notice.findViewById(R.id.dialog_content_tv)).getText().toString());
        // No request is stored when the notice shows.
        assertTrue(server.store.withdrawals.isEmpty());
    }
}
