/*
 * Covers the profile screen for another user and for the signed-in user, against the test server's
 * store. Another user's profile shows bio, links, likes, a full-size photo and follow, and each
 * action is checked both on screen and in the store rows. A share code opens the same screen, and
 * back from it returns home. On the user's own profile, links are moved, deleted and added through
 * AddLinkActivity, and a move the server fails leaves the local order as it was. Every test waits
 * on views before reading them, since the profile loads from the server.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.util.PrefsHelper;
import server.Store.Row;

public class ProfileActivityTest extends AppTestBase {
    private int me;

    @Before
    public void signedIn() {
        // addUser also gives each user default link rows, so link() finds an instagram row for any
        // user and the own profile lists five links before extras are added.
        me = server.store.addUser(DEVICE_ID, "nickname", "Me", "is_edited", 1).i("id");
        PrefsHelper.putInteger("user_id", me);
    }

    /**
     * Opens the screen on a user_id and returns once the main layout becomes visible, that is,
     * after the profile has loaded.
     */
    private static ProfileActivity open(int userId) {
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("user_id", userId)).setup().get();
        waitFor(() -> screen.findViewById(R.id.profile_main_ll).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A small real JPEG, used both as a stored profile photo and as a camera capture.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * First link row of a user for one sns; get() throws if there is none, which fails the test.
     */
    private Row link(int user, String sns) {
        return server.store.links.stream().filter(l -> l.i("user_id") == user && l.s("sns").equals(sns)).findFirst().get();
    }

    @Test
    public void showsAnotherUsersProfileLinksLikeImageAndFollow() {
        int ann = server.store.addUser("ann", "nickname", "Ann", "bio", "Hello there", "is_edited", 1, "profile_img", "ann.jpg").i("id");
        // Profile photos are fetched from /profile/ plus the user's profile_img.
        server.store.files.put("/profile/ann.jpg", jpeg());
        link(ann, "instagram").put("url", "instagram.com/ann.ig");
        // Ann's list then shows two rows: the instagram link, which now has a url, and Shop, which
        // sort_no 9 puts second.
        server.store.links.add(new Row("no", 500, "user_id", ann, "sort_no", 9, "sns", "website", "title", "Shop", "url", "https://shop.example"));
        ProfileActivity screen = open(ann);
        assertEquals("Ann", text(screen, R.id.nickname_tv));
        assertEquals("Hello there", text(screen, R.id.bio_tv));
        assertEquals("Follow", text(screen, R.id.follow_tv));
        // Viewing someone else hides add-link and shows Follow.
        assertEquals(View.GONE, screen.findViewById(R.id.add_link_tv).getVisibility());
        RecyclerView links = screen.findViewById(R.id.sns_rv);
        assertEquals(2, links.getChildCount());
        assertEquals("Shop", ((TextView) links.getChildAt(1).findViewById(R.id.sns_title_tv)).getText().toString());

        links.getChildAt(0).findViewById(R.id.sns_ll).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://instagram.com/ann.ig"), view.getData());

        // A like raises the score to 1, disables the button and stores a bio like naming Ann as
        // the liked user.
        screen.findViewById(R.id.like_ll).performClick();
        waitFor(() -> text(screen, R.id.like_score_tv).equals("1"));
        assertFalse(screen.findViewById(R.id.like_ll).isEnabled());
        assertEquals(ann, server.store.bioLikes.get(0).i("like_user_id"));

        // The full photo dialog loads its image after it opens, so the test waits for a drawable.
        screen.findViewById(R.id.profile_iv).performClick();
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.profile_img_iv);
        waitFor(() -> full.getDrawable() != null);

        screen.findViewById(R.id.follow_tv).performClick();
        waitFor(() -> text(screen, R.id.follow_tv).equals("Following"));
        assertEquals(ann, server.store.follows.get(0).i("follow_user_id"));
    }

    @Test
    public void aLinkCodeOpensTheProfileAndBackGoesHome() {
        Row ann = server.store.addUser("ann", "nickname", "Ann", "is_edited", 1);
        // Opened with Ann's personal_number as p instead of a user id, plus finish; back then
        // finishes the screen and starts MainActivity.
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class)
                .putExtra("p", ann.s("personal_number")).putExtra("finish", true)).setup().get();
        waitFor(() -> text(screen, R.id.nickname_tv).equals("Ann"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownLinksAreMovedAndDeleted() {
        server.store.links.add(new Row("no", 600, "user_id", me, "sort_no", 9, "sns", "website", "title", "Blog", "url", "https://blog.example"));
        ProfileActivity screen = open(me);
        // On one's own profile Follow is hidden, and the list holds the five default links plus
        // Blog.
        assertEquals(View.GONE, screen.findViewById(R.id.follow_tv).getVisibility());
        RecyclerView links = screen.findViewById(R.id.sns_rv);
        assertEquals(6, links.getChildCount());

        // Menu item 0 on Blog opens the sort dialog, whose position list item 0 moves Blog to the
        // front; OK saves the order, giving website sort_no 0 and instagram 1.
        links.getChildAt(5).findViewById(R.id.sns_more_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        sort.findViewById(R.id.sns_sort_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        sort.findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> ((TextView) links.getChildAt(0).findViewById(R.id.sns_title_tv)).getText().toString().equals("Blog"));
        assertEquals(0, link(me, "website").i("sort_no"));
        assertEquals(1, link(me, "instagram").i("sort_no"));

        // Menu item 1 on the first row deletes it once the confirm dialog is accepted, leaving
        // five rows and no website link on the server.
        links.getChildAt(0).findViewById(R.id.sns_more_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> links.getChildCount() == 5);
        assertTrue(server.store.links.stream().noneMatch(l -> l.s("sns").equals("website")));
    }

    @Test
    public void aMoveTheServerDoesNotTakeLeavesTheOrder() {
        server.store.links.add(new Row("no", 600, "user_id", me, "sort_no", 9, "sns", "website", "title", "Blog", "url", "https://blog.example"));
        ProfileActivity screen = open(me);
        RecyclerView links = screen.findViewById(R.id.sns_rv);
        links.getChildAt(5).findViewById(R.id.sns_more_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        sort.findViewById(R.id.sns_sort_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // baseUrl is static, so it is restored in finally; otherwise later tests would also miss
        // the server.
        String base = config.ApiConfig.baseUrl;
        config.ApiConfig.baseUrl = base + "/unreachable";
        try {
            sort.findViewById(R.id.custom_dialog_ok_btn).performClick();
            waitFor(() -> screen.findViewById(R.id.progress_ll).getVisibility() == View.GONE);
        } finally {
            config.ApiConfig.baseUrl = base;
        }
        // Rebinding the list shows that the failed move left Blog last, at position 5.
        links.getAdapter().notifyDataSetChanged();
        assertEquals("Blog", ((TextView) links.getChildAt(5).findViewById(R.id.sns_title_tv)).getText().toString());
    }

    @Test
    public void addLinkSendsTitleUrlAndPhotoThenTheProfileReloads() throws Exception {
        // The camera permission is granted up front so choosing the camera starts a capture
        // intent.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ProfileActivity screen = open(me);
        screen.findViewById(R.id.add_link_tv).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddLinkActivity add = Robolectric.buildActivity(AddLinkActivity.class, request).setup().get();
        // The add screen opens with US dollars as its sale currency.
        assertEquals("US Dollar(USD)", text(add, R.id.for_sale_tv));

        add.findViewById(R.id.add_photo_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The camera intent names an output uri. The test writes a JPEG under that file name in
        // the external cache dir and then returns OK with no data, so the screen reads the photo
        // from that file.
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(add.getExternalCacheDir(), output.getLastPathSegment()))) {
            out.write(jpeg());
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) add.findViewById(R.id.sns_url_et)).setText("http://shop.example/new");
        ((EditText) add.findViewById(R.id.sns_title_et)).setText("New shop");
        add.findViewById(R.id.add_link_bt).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The new link is stored with sns website, and its image_path names an uploaded file.
        Row added = link(me, "website");
        assertEquals("https://shop.example/new", added.s("url"));
        assertEquals("New shop", added.s("title"));
        assertNotNull(server.store.files.get(added.s("image_path")));

        // Returning OK to the profile makes it reload, showing six rows: the five defaults plus
        // the new link.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        RecyclerView links = screen.findViewById(R.id.sns_rv);
        waitFor(() -> links.getChildCount() == 6);
    }
}
