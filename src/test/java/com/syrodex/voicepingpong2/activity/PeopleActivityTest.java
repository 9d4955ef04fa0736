/*
 * Covers the people screen for a signed-in user "Me", whose id, nickname, bio and locale are put
 * in PrefsHelper before each test. open() waits until the main layout shows and the progress
 * layout is gone, which marks the end of loading. The tests check the follow counts, the
 * suggestion list (with a native ad at position 0), the six-hour cache of suggestions in the
 * "recommend_list" file and the "new_recommend_time" preference, empty lists, and the avatar being
 * cleared when a row holder is reused.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import app.util.FileStorage;
import app.util.PrefsHelper;
import server.Store.Row;

public class PeopleActivityTest extends AppTestBase {
    /**
     * The server id of the signed-in user.
     */
    private int me;

    @Before
    public void signedIn() {
        me = server.store.addUser(DEVICE_ID, "nickname", "Me", "is_edited", 1).i("id");
        PrefsHelper.putInteger("user_id", me);
        PrefsHelper.putString("nickname", "Me");
        PrefsHelper.putString("bio", "About me");
        PrefsHelper.putString("locale", "us");
    }

    private static PeopleActivity open() {
        PeopleActivity screen = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        // Loading is asynchronous; both conditions together mean the data has been shown.
        waitFor(() -> screen.findViewById(R.id.people_main_ll).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        return screen;
    }

    private static String text(PeopleActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String startedClass(PeopleActivity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsCountsAndSuggestionsAndOpensListsAndProfiles() throws Exception {
        int ann = server.store.addUser("ann", "nickname", "Ann", "is_edited", 1).i("id");
        int bob = server.store.addUser("bob", "nickname", "Bob", "is_edited", 1).i("id");
        // Me follows Bob and Ann follows Me. This gives one following, one follower, and only Ann
        // as a suggestion.
        server.store.follows.add(new Row("user_id", me, "follow_user_id", bob));
        server.store.follows.add(new Row("user_id", ann, "follow_user_id", me));
        PeopleActivity screen = open();
        assertEquals("Me", text(screen, R.id.my_username_tv));
        assertEquals("About me", text(screen, R.id.my_bio_tv));
        assertEquals("Following(1)", ((TextView) screen.findViewById(R.id.following_bt)).getText().toString());
        assertEquals("Followers(1)", text(screen, R.id.follow_title_tv));
        // The one suggestion (Bob is followed already) after the native ad inserted at 0.
        RecyclerView list = screen.findViewById(R.id.recommend_rv);
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", ((TextView) list.getChildAt(1).findViewById(R.id.user_username_tv)).getText().toString());
        // The ad, which has no icon, is still handed to its ad view.
        Field ad = NativeAdView.class.getDeclaredField("nativeAd");
        ad.setAccessible(true);
        assertNotNull(ad.get(list.getChildAt(0).findViewById(R.id.my_ad_layout)));

        // Ann has no picture: her avatar opens nothing.
        assertFalse(list.getChildAt(1).findViewById(R.id.user_profile_iv).isEnabled());
        // Tapping the name opens Ann's profile with her id as user_id.
        list.getChildAt(1).findViewById(R.id.user_username_tv).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getIntExtra("user_id", 0));

        screen.findViewById(R.id.follow_bt).performClick();
        Intent followers = shadowOf(screen).getNextStartedActivity();
        // The followers list is started with kind 0 and the current following count of 1.
        assertEquals(0, followers.getIntExtra("kind", -1));
        assertEquals(1, followers.getIntExtra("following_count", -1));
        screen.findViewById(R.id.my_bio_voice_iv).performClick();
        assertEquals(IntroduceActivity.class.getName(), startedClass(screen));
        screen.findViewById(R.id.more_tv).performClick();
        assertEquals(SearchActivity.class.getName(), startedClass(screen));
        screen.findViewById(R.id.my_set_tv).performClick();
        assertEquals(SettingsActivity.class.getName(), startedClass(screen));
        // With no VIP set up, the label reads "Get VIP".
        assertEquals("Get VIP", text(screen, R.id.vip_tv));
    }

    @Test
    public void suggestionsAreKeptForSixHours() throws Exception {
        server.store.addUser("ann", "nickname", "Ann", "is_edited", 1);
        // A cached list holding one made-up user, "Cached" with id 99.
        FileStorage.writeJsonArrayFile(app(), "recommend_list", new JSONArray().put(new JSONObject().put("id", 99).put("nickname", "Cached")));
        // Stamped one hour ago, which is inside six hours, so the cache is shown instead of Ann
        // from the server.
        PrefsHelper.putLong("new_recommend_time", System.currentTimeMillis() - 3600_000L, "");
        RecyclerView list = open().findViewById(R.id.recommend_rv);
        assertEquals("Cached", ((TextView) list.getChildAt(1).findViewById(R.id.user_username_tv)).getText().toString());

        // Seven hours old, so the screen fetches again, shows Ann and rewrites the stamp. The
        // stamp is checked to be within the last 60000 ms.
        PrefsHelper.putLong("new_recommend_time", System.currentTimeMillis() - 7 * 3600_000L, "");
        RecyclerView fresh = open().findViewById(R.id.recommend_rv);
        assertEquals("Ann", ((TextView) fresh.getChildAt(1).findViewById(R.id.user_username_tv)).getText().toString());
        assertTrue(PrefsHelper.getLong("new_recommend_time", 0L, "") > System.currentTimeMillis() - 60_000L);
    }

    @Test
    public void noSuggestionsStillEndTheLoading() throws Exception {
        // No other users and no cache: the list stays empty, with no ad row either, yet open()
        // returns, so the progress was hidden.
        assertEquals(0, ((RecyclerView) open().findViewById(R.id.recommend_rv)).getChildCount());
        FileStorage.writeJsonArrayFile(app(), "recommend_list", new JSONArray());
        // An empty cached list inside the six hours gives the same result.
        PrefsHelper.putLong("new_recommend_time", System.currentTimeMillis() - 3600_000L, "");
        assertEquals(0, ((RecyclerView) open().findViewById(R.id.recommend_rv)).getChildCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowReboundToAUserWithoutPictureDropsTheLastAvatar() {
        // Ann has a photo file that the server serves as a 40x40 JPEG; Bob has none.
        server.store.addUser("ann", "nickname", "Ann", "is_edited", 1, "profile_img", "ann.jpg");
        server.store.addUser("bob", "nickname", "Bob", "is_edited", 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.store.files.put("/profile/ann.jpg", jpeg.toByteArray());
        RecyclerView list = open().findViewById(R.id.recommend_rv);
        // Suggestion order is not fixed. Ann and Bob take positions 1 and 2 after the ad, and they
        // are swapped if Bob comes first.
        int ann = 1, bob = 2;
        if (((TextView) list.getChildAt(1).findViewById(R.id.user_username_tv)).getText().toString().equals("Bob")) {
            ann = 2;
            bob = 1;
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // View type 1 creates a user row holder, separate from the rows on screen.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 1);
        ImageView avatar = holder.itemView.findViewById(R.id.user_profile_iv);
        adapter.onBindViewHolder(holder, ann);
        // Waits for Ann's image to load into the holder.
        waitFor(() -> avatar.getDrawable() != null);
        adapter.onBindViewHolder(holder, bob);
        // Rebinding the same holder to Bob leaves no drawable, so a reused row does not keep the
        // previous avatar.
        assertNull(avatar.getDrawable());
    }
}
