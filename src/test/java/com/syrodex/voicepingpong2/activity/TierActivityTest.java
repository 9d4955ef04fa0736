/*
 * Opens TierActivity and checks its RecyclerView against the server's tier list. It waits until
 * one row is laid out for each stored tier. It then checks the first row's letter, name and
 * description, and the third row's description and visible marker view.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TierActivityTest extends AppTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersTiers() {
        TierActivity screen = Robolectric.buildActivity(TierActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.tier_rv);
        // Comparing with tiers.size() ties the expected count to the store, so a row that never
        // lays out keeps the wait going.
        waitFor(() -> list.getChildCount() == server.store.tiers.size());
        // Rows 0 and 2 are expected to be the Diamond and Silver tiers, in the store's order.
        View diamond = list.getChildAt(0), silver = list.getChildAt(2);
        assertEquals("D", text(diamond, R.id.tier_title_tv));
        assertEquals("Diamond", text(diamond, R.id.tier_tv));
        assertEquals("Users who sent more than 300GEM in a month or 3000GEM in a year", text(diamond, R.id.tier_content_tv));
        assertEquals("Users who sent more than 30GEM in a month", text(silver, R.id.tier_content_tv));
        assertEquals(View.VISIBLE, silver.findViewById(R.id.view).getVisibility());
    }
}
