/*
 * Runs SearchResultActivity against the test server. Each test signs a user in, seeds matching and
 * non-matching users, and opens the screen with locale, language and sex extras passed as strings.
 * The tests then check the paged result list, the empty state, and the bio voice dialog, which
 * downloads a clip into the cache before playing it.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.bio.player.BioPlayerDialog;
import app.util.PrefsHelper;

public class SearchResultActivityTest extends AppTestBase {
    private int me;

    @Before
    public void signedIn() {
        // The signed-in user has none of the search fields; in the bio tests only the seeded users
        // appear, not this one.
        me = server.store.addUser(DEVICE_ID, "nickname", "Me", "is_edited", 1).i("id");
        PrefsHelper.putInteger("user_id", me);
    }

    /**
     * Every filter is passed as a string extra, including sex ("0", "1" or "2").
     */
    private static SearchResultActivity search(String locale, String language, String sex) {
        Intent intent = new Intent(app(), SearchResultActivity.class)
                .putExtra("locale", locale).putExtra("language", language).putExtra("sex", sex);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_username_tv)).getText().toString();
    }

    @Test
    public void listsMatchingUsersAPageAtATime() {
        // Twenty-five users match us/en/sex 0, and one male user and one kr user must be left out.
        for (int i = 0; i < 25; i++) server.store.addUser("w" + i, "nickname", "W" + i, "is_edited", 1, "locale", "us", "language", "en", "sex", 0);
        server.store.addUser("m", "nickname", "Man", "is_edited", 1, "locale", "us", "language", "en", "sex", 1);
        server.store.addUser("k", "nickname", "Korean", "is_edited", 1, "locale", "kr", "language", "en", "sex", 0);
        SearchResultActivity screen = search("us", "en", "0");
        RecyclerView list = screen.findViewById(R.id.recommend_rv);
        // The first page holds 20 rows.
        waitFor(() -> list.getChildCount() == 20);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_ll).getVisibility());

        // Binding the rows near the end (a scroll) asks for the next page, once.
        list.getAdapter().notifyDataSetChanged();
        waitFor(() -> list.getChildCount() == 25);
        list.getAdapter().notifyDataSetChanged();
        Set<String> names = new HashSet<>();
        for (int row = 0; row < list.getChildCount(); row++) names.add(name(list, row));
        // Twenty-five distinct names, all starting with W, so there are no repeated rows and
        // neither excluded user appears.
        assertEquals(25, names.size());
        assertTrue(names.stream().allMatch(n -> n.startsWith("W")));

        list.getChildAt(3).findViewById(R.id.user_username_tv).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the tapped row index and the full loaded list of 25 users.
        assertEquals(3, profile.getIntExtra("position", -1));
        assertEquals(25, ((ArrayList<?>) profile.getSerializableExtra("user_datas")).size());
    }

    @Test
    public void noMatchShowsNoResults() {
        server.store.addUser("k", "nickname", "Korean", "is_edited", 1, "locale", "kr", "language", "ko", "sex", 0);
        // With sex "2" and us/en, the only other user (kr/ko) does not match.
        SearchResultActivity screen = search("us", "en", "2");
        waitFor(() -> screen.findViewById(R.id.empty_recommend_ll).getVisibility() == View.VISIBLE);
        assertEquals("No results", ((TextView) screen.findViewById(R.id.empty_recommend_tv)).getText().toString());
        // find_ll on the empty state closes the screen.
        screen.findViewById(R.id.find_ll).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bioVoicePlaysPausesAndIsLiked() {
        // Every clip reports 75500 ms, and the dialog labels it 01:15 (75 whole seconds).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75500, 0));
        int ann = server.store.addUser("ann", "nickname", "Ann", "is_edited", 1, "bio_voice", "ann.mp3").i("id");
        server.store.files.put("voice/ann.mp3", new byte[]{1, 2, 3});
        SearchResultActivity screen = search("", "", "2");
        RecyclerView list = screen.findViewById(R.id.recommend_rv);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.user_bio_voice_iv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog player = ShadowDialog.getLatestDialog();
        // The downloaded clip is saved as temp/biovoice.mp3, and its 3 bytes match the stored
        // file.
        assertEquals(3, new File(screen.getCacheDir(), "temp/biovoice.mp3").length());
        assertEquals("01:15", ((TextView) player.findViewById(R.id.playMaxPoint)).getText().toString());

        ImageButton play = player.findViewById(R.id.bio_play_ib);
        play.performClick();
        assertEquals(R.drawable.ic_baseline_pause_24, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_baseline_play_arrow_24, shadowOf(play.getDrawable()).getCreatedFromResId());

        player.findViewById(R.id.bio_voice_like_ib).performClick();
        // Liking closes the dialog and stores one like for Ann with is_like 1.
        waitFor(() -> !player.isShowing());
        assertEquals(1, server.store.bioLikes.size());
        assertEquals(ann, server.store.bioLikes.get(0).i("like_user_id"));
        assertEquals(1, server.store.bioLikes.get(0).i("is_like"));
    }

    private static Dialog openBio(RecyclerView list, String user) {
        // Keeps the current latest dialog so the wait below can tell when a new one appears; every
        // row whose name matches is tapped.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int row = 0; row < list.getChildCount(); row++) {
            if (name(list, row).equals(user)) list.getChildAt(row).findViewById(R.id.user_bio_voice_iv).performClick();
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void closingUnplayedReleasesThePlayerAndAFailedDownloadPlaysNoOldClip() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75500, 0));
        server.store.addUser("ann", "nickname", "Ann", "is_edited", 1, "bio_voice", "ann.mp3");
        server.store.files.put("voice/ann.mp3", new byte[]{1, 2, 3});
        server.store.addUser("bob", "nickname", "Bob", "is_edited", 1, "bio_voice", "gone.mp3");
        SearchResultActivity screen = search("", "", "2");
        RecyclerView list = screen.findViewById(R.id.recommend_rv);
        waitFor(() -> list.getChildCount() == 2);

        Dialog ann = openBio(list, "Ann");
        assertEquals("01:15", ((TextView) ann.findViewById(R.id.playMaxPoint)).getText().toString());
        Field player = BioPlayerDialog.class.getDeclaredField("player");
        player.setAccessible(true);
        // Reads the dialog's private MediaPlayer so its state can be checked after close.
        MediaPlayer media = (MediaPlayer) player.get(ann);
        ann.findViewById(R.id.close_iv).performClick();
        // Closing without playing puts the player in the END state, which release causes.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());

        // Bob's clip is not on the server: Ann's file, still in the cache, is not played as his.
        Dialog bob = openBio(list, "Bob");
        // gone.mp3 is not in the store, and the duration label stays empty even though Ann's clip
        // is still cached under the same temp name.
        assertEquals("", ((TextView) bob.findViewById(R.id.playMaxPoint)).getText().toString());
    }
}
