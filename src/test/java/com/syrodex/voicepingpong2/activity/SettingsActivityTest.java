/*
 * Exercises SettingsActivity against the test server and the app's prefs. signedIn creates the
 * user's store row and mirrors it into prefs. Each test then taps a row, answers the dialog or the
 * result of the started screen, and checks both the label on screen and the stored row. Several
 * steps run asynchronously, so the tests wait on labels, toasts or dialog visibility before
 * asserting.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.bio.player.BioPlayerDialog;
import app.model.CountryItem;
import app.util.PrefsHelper;
import server.Store;

/** The settings screen, its rows and the account removal it shares with the privacy policy. */
public class SettingsActivityTest extends AppTestBase {

    /**
     * Adds the device's user with any extra key/value pairs and writes user_id, nickname and the
     * edited flag to prefs. The returned row is live, so later asserts see the server's updates.
     */
    private Store.Row signedIn(Object... keyValues) {
        Store.Row me = server.store.addUser(DEVICE_ID, "nickname", "Ann", "is_edited", 1).with(keyValues);
        PrefsHelper.putInteger("user_id", me.i("id"));
        PrefsHelper.putString("nickname", "Ann");
        PrefsHelper.putBoolean("is_edited_username", true);
        return me;
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types into the open dialog's field and confirms it. */
    private static void confirm(String typed) {
        // Always acts on the latest alert dialog, so a rejected entry can be retyped in the same
        // open dialog, as the nickname test does three times.
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nickname_et)).setText(typed);
        dialog.findViewById(R.id.custom_dialog_ok_btn).performClick();
    }

    /**
     * Item 0 of the photo source dialog is the camera and item 1 the gallery.
     */
    private static ShadowActivity.IntentForResult pickedSource(SettingsActivity screen, int item) {
        screen.findViewById(R.id.set_profile_ll).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void opensFilledFromPrefsPointsAndGems() {
        Store.Row me = signedIn("available_likes_count", 7);
        int other = server.store.addUser("other").i("id");
        // A gem row of 10 sent to this user by another user.
        server.store.gems.add(new Store.Row("id", server.store.nextId(), "user_id", other, "receipt_user_id", me.i("id"), "count", 10, "room_id", 0));
        PrefsHelper.putInteger("sex", 1);
        PrefsHelper.putString("bio", "Hi there");
        PrefsHelper.putString("instagram_id", "ann.ig");
        PrefsHelper.putString("link_addr", "voicepingpong://profile?p=100001");
        PrefsHelper.putString("app_language", "ko");
        PrefsHelper.putString("locale", "kr");
        SettingsActivity screen = open();

        // Labels come from prefs, with sex 1 and the country shown in the chosen app language
        // "ko".
        assertEquals("Ann 남성 Hi there ann.ig voicepingpong://profile?p=100001 한국어 South Korea", String.join(" ",
                text(screen, R.id.set_nickname_tv), text(screen, R.id.set_sex_tv), text(screen, R.id.set_bio_tv), text(screen, R.id.set_instagram_tv),
                text(screen, R.id.set_url_tv), text(screen, R.id.set_language_tv), text(screen, R.id.set_locale_tv)));
        // The like count arrives from the server after open, and the screen also copies it into
        // prefs.
        waitFor(() -> text(screen, R.id.set_like_tv).equals("7"));
        assertEquals("$0.70", text(screen, R.id.set_point_tv));
        assertEquals(View.GONE, screen.findViewById(R.id.callback_progress_ll).getVisibility());
        assertEquals(7, (int) PrefsHelper.getInteger("available_likes_count", 0));
        screen.findViewById(R.id.set_point_ll).performClick();
        Intent point = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainPointActivity.class.getName(), point.getComponent().getClassName());
        // The point screen receives the amount as "0.7", while the label shows two decimals,
        // "$0.70".
        assertEquals("0.7", point.getStringExtra("dollar"));
    }

    @Test
    public void genderNicknameAndBioAreKeptByTheServer() {
        Store.Row me = signedIn();
        server.store.addUser("other", "nickname", "Bob");
        SettingsActivity screen = open();

        screen.findViewById(R.id.set_sex_ll).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> text(screen, R.id.set_sex_tv).equals("Female"));
        assertEquals(0, me.i("sex"));

        screen.findViewById(R.id.set_nickname_ll).performClick();
        confirm("B");
        // A one-character name fails the 2–12 length check with a toast, before any server call.
        assertEquals("Your username must be between 2 and 12 characters long.", ShadowToast.getTextOfLatestToast());
        confirm("bob");
        // Typed in lower case, "bob" still counts as taken because of the existing user Bob.
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("That username is taken. Try another."));
        confirm("Ann_2");
        waitFor(() -> text(screen, R.id.set_nickname_tv).equals("Ann_2"));
        assertEquals("Ann_2", me.s("nickname"));

        screen.findViewById(R.id.set_bio_ll).performClick();
        Dialog bio = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) bio.findViewById(R.id.bio_et)).setText("Loves jazz");
        bio.findViewById(R.id.custom_dialog_ok_btn).performClick();
        waitFor(() -> text(screen, R.id.set_bio_tv).equals("Loves jazz"));
        assertEquals("Loves jazz", me.s("bio"));
    }

    @Test
    public void socialIdsAndPaypalAreSentAndKept() {
        Store.Row me = signedIn();
        SettingsActivity screen = open();
        // Rows and store keys go in pairs; the first four get "ann0".."ann3" and the last gets an
        // email.
        int[] rows = {R.id.set_instagram_ll, R.id.set_twitter_ll, R.id.set_facebook_ll, R.id.set_tiktok_ll, R.id.set_paypal_ll};
        String[] keys = {"instagram_id", "twitter_id", "facebook_id", "tiktok_id", "paypal_id"};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            confirm(i < 4 ? "ann" + i : "ann@pay.example");
            // The dialog closes only after the server stores the value.
            waitFor(() -> !dialog.isShowing());
            assertEquals(i < 4 ? "ann" + i : "ann@pay.example", me.s(keys[i]));
        }
        assertEquals("ann0 ann1 ann2 ann3", String.join(" ", text(screen, R.id.set_instagram_tv), text(screen, R.id.set_twitter_tv),
                text(screen, R.id.set_facebook_tv), text(screen, R.id.set_tiktok_tv)));
        // The first social row also saves a url pref built from the id.
        assertEquals("instagram.com/ann0", PrefsHelper.getString("instagram_url", ""));
        assertEquals("ann3", PrefsHelper.getString("tiktok_id", ""));
        assertEquals("ann@pay.example", PrefsHelper.getString("paypal_email", ""));
        assertEquals("ann@pay.example", text(screen, R.id.set_paypal_tv));

        // A reopened screen reads the saved email from prefs. The last row's dialog uses its own
        // title, hides the at sign and shows a hint.
        SettingsActivity reopened = open();
        assertEquals("ann@pay.example", text(reopened, R.id.set_paypal_tv));
        reopened.findViewById(R.id.set_paypal_ll).performClick();
        Dialog paypal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PayPal", ((TextView) paypal.findViewById(R.id.custom_title_tv)).getText().toString());
        assertEquals(View.GONE, paypal.findViewById(R.id.at_sign_iv).getVisibility());
        assertEquals(View.VISIBLE, paypal.findViewById(R.id.paypal_hint_tv).getVisibility());
    }

    @Test
    public void profilePhotoFromCameraAfterPermissionThenFromGallery() throws Exception {
        Store.Row me = signedIn();
        SettingsActivity screen = open();
        // Choosing the camera before permission is granted only requests CAMERA, with request code
        // 1.
        assertEquals(1, pickedSource(screen, 0).requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Image access alone opens the gallery.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The camera intent names its output file through EXTRA_OUTPUT, and the photo is written
        // to the external cache under that file name.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(screen.getExternalCacheDir(), output.getLastPathSegment()), Color.RED);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // profile_img in prefs is set only after the upload succeeds.
        waitFor(() -> !PrefsHelper.getString("profile_img", "").isEmpty());
        String first = me.s("profile_img");
        assertEquals("Successful image change", ShadowToast.getTextOfLatestToast());

        File picked = new File(screen.getCacheDir(), "picked.jpg");
        writePhoto(picked, Color.BLUE);
        Uri uri = galleryPhoto(screen, picked);
        ShadowActivity.IntentForResult gallery = pickedSource(screen, 1);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A second upload from the gallery changes the stored name, and the server keeps the image
        // under "/profile/" plus that name.
        waitFor(() -> !PrefsHelper.getString("profile_img", "").equals(first));
        assertEquals(me.s("profile_img"), PrefsHelper.getString("profile_img", ""));
        assertNotNull(server.store.files.get("/profile/" + me.s("profile_img")));
    }

    @Test
    public void languageAndCountryRowsReturnAndRelabel() {
        signedIn();
        // Saved locale kr and network country us become the two entries offered by the country
        // list.
        PrefsHelper.putString("locale", "kr");
        PrefsHelper.putString("network_country_iso", "us");
        SettingsActivity screen = open();
        screen.findViewById(R.id.set_lang_ll).performClick();
        Intent language = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LanguageListActivity.class.getName(), language.getComponent().getClassName());
        // The language screen's pick is read back from prefs when its result arrives, so the pref
        // is set before replying.
        PrefsHelper.putString("app_language", "ja");
        shadowOf(screen).receiveResult(language, Activity.RESULT_OK, null);
        assertEquals("日本語", text(screen, R.id.set_language_tv));

        screen.findViewById(R.id.set_locale_ll).performClick();
        Intent locale = shadowOf(screen).getNextStartedActivityForResult().intent;
        List<CountryItem> offered = (ArrayList<CountryItem>) locale.getSerializableExtra("locale_data");
        assertEquals("South Korea United States", offered.get(0).getName() + " " + offered.get(1).getName());
        // Position 1 of the offered list is United States.
        shadowOf(screen).receiveResult(locale, Activity.RESULT_OK, new Intent().putExtra("position", 1));
        assertEquals("United States", text(screen, R.id.set_locale_tv));
    }

    @Test
    public void shareLinkCopiesOrOpens() {
        signedIn();
        PrefsHelper.putString("link_addr", "voicepingpong://profile?p=100001");
        SettingsActivity screen = open();
        screen.findViewById(R.id.set_url_tv).performClick();
        // OK copies the link to the clipboard; cancel opens it with ACTION_VIEW.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("voicepingpong://profile?p=100001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.findViewById(R.id.set_url_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_cancel_btn).performClick();
        Intent visit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("voicepingpong://profile?p=100001", visit.getDataString());
    }

    @Test
    public void rowsAndMenuOpenTheirScreens() {
        signedIn();
        SettingsActivity screen = open();
        // Each entry holds a view or menu id, the screen it must start, and optionally an extra
        // key and its expected value.
        Object[][] rows = {{R.id.privacy_policy_tv, PdfViewActivity.class, "title", "Privacy Policy"},
                {R.id.terms_of_service_tv, PdfViewActivity.class, "title", "Terms of Service"}, {R.id.set_contact_ll, ContactUsActivity.class},
                {R.id.set_question_ll, QuestionActivity.class}, {R.id.set_web_ll, WebViewActivity.class},
                {R.id.set_bio_voice_ll, IntroduceActivity.class, "where", 1}, {R.id.set_link_account_ll, LoginActivity.class, "kind", "set"},
                {R.id.set_fcm_ll, FcmListActivity.class}, {R.id.menu_noti, FcmListActivity.class},
                {R.id.menu_profile, ProfileActivity.class, "user_id", PrefsHelper.getInteger("user_id", 0)},
                {R.id.set_lock_ll, LockActivity.class, "kind", 0}};
        Intent intent = null;
        for (Object[] row : rows) {
            // Ids with no view in the layout are treated as menu items.
            if (screen.findViewById((int) row[0]) != null) screen.findViewById((int) row[0]).performClick();
            else shadowOf(screen).clickMenuItem((int) row[0]);
            intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            if (row.length > 2) assertEquals(row[3], intent.getExtras().get((String) row[2]));
        }
        // Only the last intent, from the lock row, is checked for FLAG_ACTIVITY_NO_ANIMATION.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Test
    public void bioVoiceRowPlaysTheUsersBio() {
        // A 4000 ms clip is labelled 00:04. The user's own bio dialog shows change_ll.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        signedIn("bio_voice", "ann.mp3");
        server.store.files.put("voice/ann.mp3", new byte[]{1, 2, 3, 4});
        PrefsHelper.putString("bio_voice", "ann.mp3");
        SettingsActivity screen = open();
        screen.findViewById(R.id.set_bio_voice_ll).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BioPlayerDialog);
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals(4, new File(screen.getCacheDir(), "temp/biovoice.mp3").length());
        assertEquals("00:04", ((TextView) player.findViewById(R.id.playMaxPoint)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.change_ll).getVisibility());
    }

    @Test
    public void gemRowOpensTheLikesDialogAndAnAdRewardReloadsTheCount() {
        Store.Row me = signedIn();
        SettingsActivity screen = open();
        // Waits for the first like count load to finish so its later update to "1" is not confused
        // with it.
        waitFor(() -> text(screen, R.id.set_like_tv).equals("0") && screen.findViewById(R.id.callback_progress_ll).getVisibility() == View.GONE);
        screen.findViewById(R.id.set_like_ll).performClick();
        Dialog likes = ShadowDialog.getLatestDialog();
        waitFor(() -> likes.findViewById(R.id.capture_scroll).getVisibility() == View.VISIBLE);
        // The ad reward adds one like on the server, and the screen reloads the count.
        likes.findViewById(R.id.ad_ll).performClick();
        waitFor(() -> text(screen, R.id.set_like_tv).equals("1"));
        assertEquals(1, me.i("available_likes_count"));
    }

    @Test
    public void upAndBackBroadcastTheChangedName() {
        signedIn();
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("changeData"));
        SettingsActivity screen = open();
        // Going back with no change sends no "changeData" broadcast and leaves RESULT_CANCELED.
        screen.onBackPressed();
        waitFor(screen::isFinishing);
        assertEquals(0, broadcasts.size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        SettingsActivity again = open();
        again.findViewById(R.id.set_nickname_ll).performClick();
        confirm("Ann_3");
        waitFor(() -> text(again, R.id.set_nickname_tv).equals("Ann_3"));
        // After a nickname change the home button broadcasts change_info with the new name and
        // sets RESULT_OK.
        shadowOf(again).clickMenuItem(android.R.id.home);
        waitFor(() -> broadcasts.size() == 1);
        assertEquals("change_info Ann_3", broadcasts.get(0).getStringExtra("act") + " " + broadcasts.get(0).getStringExtra("nickname"));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void removingTheAccountDeletesItClearsPrefsAndRelaunches() {
        // Runs once from the settings row and once from the delete entry on the privacy policy
        // screen, signing in a fresh user each time because the first run deletes its user.
        for (int i = 0; i < 2; i++) {
            Store.Row me = signedIn();
            Activity screen = i == 0 ? open() : Robolectric.buildActivity(PdfViewActivity.class, new Intent().putExtra("title", "Privacy Policy")).setup().get();
            screen.findViewById(i == 0 ? R.id.set_delete_ll : R.id.delete_title_tv).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

            Intent relaunch = shadowOf(screen).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), relaunch.getComponent().getClassName());
            // The intro screen is relaunched in a cleared new task, the user row is gone from the
            // store, and the nickname pref is empty.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            assertFalse(server.store.users.containsKey(me.i("id")));
            assertEquals("", PrefsHelper.getString("nickname", ""));
        }
    }
}
