/*
 * Checks the search screen for a user without VIP. The form and its three spinners fill in, but
 * each tap on search opens the subscription dialog instead of starting a search, and paying from
 * the dialog only closes it.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.model.CountryItem;

public class SearchActivityTest extends AppTestBase {

    private static int count(SearchActivity screen, int spinner) {
        // Counts the entries in the adapter behind the given spinner.
        return ((Spinner) screen.findViewById(spinner)).getAdapter().getCount();
    }

    @Test
    public void nonVipGetsTheFormButSearchOpensTheSubscribeDialog() {
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView vip = screen.findViewById(R.id.vip_tv);
        waitFor(() -> vip.getText().toString().equals("Get VIP"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_main_ll).getVisibility());
        assertEquals(3, count(screen, R.id.gender_sp));
        assertEquals(17, count(screen, R.id.lang_sp));
        assertEquals(13, count(screen, R.id.country_sp));
        // The country list has 13 entries and Australia sits at index 1.
        assertEquals("Australia", ((CountryItem) ((Spinner) screen.findViewById(R.id.country_sp)).getAdapter().getItem(1)).getName());

        // Two taps show that the subscription dialog opens again after pay_ll closes it. Neither
        // tap starts an activity, and the label still reads Get VIP.
        for (int tap = 0; tap < 2; tap++) {
            screen.findViewById(R.id.search_ll).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("$0.99/Month", ((TextView) dialog.findViewById(R.id.pay_content_bt)).getText().toString());
            dialog.findViewById(R.id.pay_ll).performClick();
            assertFalse(dialog.isShowing());
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Get VIP", vip.getText().toString());
    }
}
