package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.util.PrefsHelper;
import server.Store.Row;

public class FollowListActivityTest extends AppTestBase {
    /**
     * My store id, assigned before every test and used as the follower in each follow row.
     */
    private int me;

    @Before
    public void signedIn() {
        me = server.store.addUser(DEVICE_ID, "nickname", "Me", "is_edited", 1).i("id");
        PrefsHelper.putInteger("user_id", me);
    }

    /** Adds a signed-up user of this name, followed by me; returns its id. */
    private int follow(String name) {
        // The name serves as both the device id and the nickname, so rows can be matched by the
        // shown name.
        int id = server.store.addUser(name, "nickname", name, "is_edited", 1).i("id");
        server.store.follows.add(new Row("user_id", me, "follow_user_id", id, "date", System.currentTimeMillis()));
        return id;
    }

    private static FollowListActivity open(Intent intent) {
        FollowListActivity screen = Robolectric.buildActivity(FollowListActivity.class, intent).setup().get();
        // The progress layout being gone marks the end of the first page load.
        waitFor(() -> screen.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        return screen;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void followingShowsCountUnfollowsAndReviewsTheRightRow() {
        follow("Ann");
        int bob = follow("Bob");
        FollowListActivity screen = open(new Intent(app(), FollowListActivity.class)
                .putExtra("kind", 1).putExtra("following_count", 2).putExtra("follower_count", 0));
        assertEquals("Following(2)", text(screen.getWindow().getDecorView(), R.id.follow_list_title_tv));
        RecyclerView list = screen.findViewById(R.id.follow_rv);
        assertEquals("Ann", text(list.getChildAt(0), R.id.follow_id_tv));

        // Bob's review dialog is opened on his row before Ann's row goes away.
        list.getChildAt(1).findViewById(R.id.reviews_ll).performClick();
        // Holds Bob's dialog so it can be rated after his row has moved from position 1 to
        // position 0.
        Dialog review = ShadowDialog.getLatestDialog();
        // Unfollowing Ann with OK leaves one row on screen and one follow row in the store.
        list.getChildAt(0).findViewById(R.id.follow_delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, server.store.follows.size());

        ((RatingBar) review.findViewById(R.id.reviews_rb)).setRating(4);
        // The rating sends a review, and the wait then checks that row 0, now Bob's, shows its
        // review button disabled.
        waitFor(() -> !server.store.reviews.isEmpty());
        waitFor(() -> !list.getChildAt(0).findViewById(R.id.reviews_ll).isEnabled());
        assertEquals("Bob", text(list.getChildAt(0), R.id.follow_id_tv));
        // The receiver being Bob proves the review followed the user, not the row index the dialog
        // was opened from.
        assertEquals(bob, server.store.reviews.get(0).i("receipt_user_id"));
        assertEquals(4, server.store.reviews.get(0).i("review_score"));
        screen.finish();
    }

    @Test
    public void aReviewMarksItsRowOnlyWhenTheServerTakesIt() {
        int ann = follow("Ann");
        follow("Bob");
        FollowListActivity screen = open(new Intent(app(), FollowListActivity.class).putExtra("kind", 1));
        RecyclerView list = screen.findViewById(R.id.follow_rv);
        // Ann's account is gone, so the server refuses her review.
        list.getChildAt(0).findViewById(R.id.reviews_ll).performClick();
        // Ann's row is removed from the store after her dialog opens, so the rating that follows
        // is refused by the server.
        server.store.users.remove(ann);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.reviews_rb)).setRating(3);
        // Bob's review is rated after his row is unfollowed.
        list.getChildAt(1).findViewById(R.id.reviews_ll).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        // Unfollows Bob while his dialog is still open, leaving only Ann's row.
        list.getChildAt(1).findViewById(R.id.follow_delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> list.getChildCount() == 1);
        // The refused review leaves Ann's review button enabled.
        assertTrue(list.getChildAt(0).findViewById(R.id.reviews_ll).isEnabled());
        ((RatingBar) review.findViewById(R.id.reviews_rb)).setRating(4);
        // Unfollowing Ann answers after Bob's review does.
        list.getChildAt(0).findViewById(R.id.follow_delete_tv).performClick();
        // Ann's unfollow is confirmed after Bob's review was sent, so its answer comes after the
        // review's answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> list.getChildCount() == 0);
        // Only Bob's review is stored; Ann's was refused.
        assertEquals(1, server.store.reviews.size());
    }

    @Test
    public void unfollowWithNoNetworkEndsItsProgress() {
        follow("Ann");
        FollowListActivity screen = open(new Intent(app(), FollowListActivity.class).putExtra("kind", 1));
        // With no active network, the unfollow must still hide the progress layout, while both the
        // row and the store's follow row stay.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RecyclerView list = screen.findViewById(R.id.follow_rv);
        list.getChildAt(0).findViewById(R.id.follow_delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> screen.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        assertEquals(1, list.getChildCount());
        assertEquals(1, server.store.follows.size());
    }

    @Test
    public void scrollingLoadsTheNextPage() {
        // Adds 23 follows, three more than the first page of 20 holds.
        for (int i = 0; i < 23; i++) follow("U" + i);
        FollowListActivity screen = open(new Intent(app(), FollowListActivity.class));
        RecyclerView list = screen.findViewById(R.id.follow_rv);
        assertEquals(20, list.getChildCount());
        assertEquals("Following", text(screen.getWindow().getDecorView(), R.id.follow_list_title_tv));
        // Rebinding every row, the last one included, is what starts the next page load here;
        // afterwards all 23 rows exist, the last one being U22.
        list.getAdapter().notifyDataSetChanged();
        waitFor(() -> list.getChildCount() == 23);
        assertEquals("U22", text(list.getChildAt(22), R.id.follow_id_tv));
    }

    @Test
    public void followersShowGiftsEarningsAndTier() {
        int carl = server.store.addUser("carl", "nickname", "Carl", "is_edited", 1).i("id");
        server.store.follows.add(new Row("user_id", carl, "follow_user_id", me, "date", System.currentTimeMillis()));
        server.store.gems.add(new Row("id", 900, "user_id", carl, "receipt_user_id", me, "count", 12, "room_id", 0, "date", System.currentTimeMillis()));
        server.store.gems.add(new Row("id", 901, "user_id", me, "receipt_user_id", carl, "count", 30, "room_id", 0, "date", System.currentTimeMillis()));
        FollowListActivity screen = open(new Intent(app(), FollowListActivity.class).putExtra("kind", 0).putExtra("follower_count", 1));
        assertEquals("Followers(1)", text(screen.getWindow().getDecorView(), R.id.follow_list_title_tv));
        View row = ((RecyclerView) screen.findViewById(R.id.follow_rv)).getChildAt(0);
        assertEquals("12Gifts", text(row, R.id.follow_price_tv));
        // Follower rows have no unfollow button.
        assertEquals(View.GONE, row.findViewById(R.id.follow_delete_tv).getVisibility());

        row.findViewById(R.id.gem_count_ll).performClick();
        Dialog earnings = ShadowDialog.getLatestDialog();
        // The earnings dialog loads its own data; its text is read only after its progress layout
        // is gone.
        waitFor(() -> earnings.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        assertTrue(text(earnings.getWindow().getDecorView(), R.id.your_earned_tv).startsWith("Your earnings $0.84"));
        // Pay closes the dialog and starts WithdrawalActivity for a result.
        earnings.findViewById(R.id.pay_ll).performClick();
        assertFalse(earnings.isShowing());
        assertEquals(WithdrawalActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The tier badge reads S, and tapping it opens TierActivity; tapping the name opens Carl's
        // profile for a result.
        assertEquals("S", text(row, R.id.tier_tv));
        row.findViewById(R.id.tier_cv).performClick();
        assertEquals(TierActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.follow_id_tv).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(carl, profile.getIntExtra("user_id", 0));
    }
}
