/*
 * Drives the sign-up screen under Robolectric against the in-process test server from AppTestBase.
 * Each test starts from a device already on the server, with camera and media permissions granted.
 * The pickSource and fillForm helpers supply camera and gallery results the way the system would,
 * then set the gender spinner and the username field. The tests then tap start and check what
 * reached the server store and PrefsHelper, which toast appeared, and whether the start button can
 * be tapped again. Failures are produced by clearing the store's users or by planting HTML bodies
 * at server paths.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import app.util.PrefsHelper;
import server.Store;

public class JoinActivityTest extends AppTestBase {
    private ActivityController<JoinActivity> controller;
    private JoinActivity join;

    @Before
    public void openJoin() {
        // The device must exist on the server before the screen opens; the refusal test later
        // clears the users to make the photo upload fail.
        server.store.addUser(DEVICE_ID);
        // Granting these up front lets the photo dialog open its pickers without permission
        // prompts; one test later denies video and audio to show that image access alone is
        // enough.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // setup() runs create, start and resume, so the views are ready. The controller is kept so
        // that a test can recreate the activity.
        controller = Robolectric.buildActivity(JoinActivity.class).setup();
        join = controller.get();
    }

    /** Taps the photo, picks the source from the dialog and returns the picker's request. */
    private Intent pickSource(int item) {
        join.findViewById(R.id.profile_img_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Consumes the plain started-activity entry for the same launch. Later
        // getNextStartedActivity checks, such as the null assertions, then see only starts made
        // after the form was filled.
        shadowOf(join).getNextStartedActivity();
        // Item 0 of the dialog is the camera and item 1 the gallery, as fillForm uses them.
        return shadowOf(join).getNextStartedActivityForResult().intent;
    }

    private void fillForm(String name) throws Exception {
        // The camera is handed a target Uri in EXTRA_OUTPUT, so the test writes a red photo to the
        // file that Uri names in the external cache. It then reports RESULT_OK with no data, since
        // the photo is already in place.
        Intent camera = pickSource(0);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(join.getExternalCacheDir(), output.getLastPathSegment()), Color.RED);
        shadowOf(join).receiveResult(camera, Activity.RESULT_OK, null);

        // A blue gallery photo comes second. The upload check in the first test relies on this
        // later pick replacing the red camera photo.
        Intent gallery = pickSource(1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(join.getCacheDir(), "picked.jpg");
        writePhoto(picked, Color.BLUE);
        // galleryPhoto from the base class turns the cache file into the Uri that the gallery
        // result carries.
        Uri uri = galleryPhoto(join, picked);
        shadowOf(join).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));

        ((Spinner) join.findViewById(R.id.gender_sp)).setSelection(1);
        ((EditText) join.findViewById(R.id.join_username_et)).setText(name);
    }

    /** Under the start's NATIVE graphics too, where decoding the photo file needs java.io opened. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpUploadsLastPhotoAndOpensGoogleAuth() throws Exception {
        fillForm("Ann_1");
        join.findViewById(R.id.get_start_bt).performClick();
        // Sign-up runs off the main thread, so the test polls until some activity start has been
        // recorded.
        waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);

        assertEquals(GoogleAuthActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertTrue(join.isFinishing());
        Store.Row user = server.store.userByDevice(DEVICE_ID);
        assertEquals("Ann_1", user.s("nickname"));
        // Spinner position 1, chosen in fillForm, is stored as sex 0 on the server and in
        // preferences.
        assertEquals(0, user.i("sex"));
        assertEquals("Ann_1", PrefsHelper.getString("nickname", ""));
        // The default of 2 makes a missing key fail the check instead of passing as 0.
        assertEquals(0, (int) PrefsHelper.getInteger("sex", 2));
        assertTrue(PrefsHelper.getBoolean("is_edited", false));
        assertEquals(user.s("profile_img"), PrefsHelper.getString("profile_img", ""));
        // The gallery photo replaced the camera one: the uploaded square is blue.
        byte[] image = server.store.files.get("/profile/" + user.s("profile_img"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(image, 0, image.length);
        // The upload is a 250-pixel-wide square. Its centre pixel (125, 125) is checked for strong
        // blue and little red, which tells the gallery photo apart from the red camera one.
        assertEquals(250, uploaded.getWidth());
        assertTrue(Color.blue(uploaded.getPixel(125, 125)) > 200 && Color.red(uploaded.getPixel(125, 125)) < 50);
    }

    @Test
    public void takenNameShowsToastAndAllowsRetry() throws Exception {
        // Another device already holds "ann_1" in lower case. Submitting "Ann_1" is refused, so
        // the name check this test expects ignores case.
        server.store.addUser("other-device", "nickname", "ann_1");
        fillForm("Ann_1");
        join.findViewById(R.id.get_start_bt).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("That username is taken. Try another.", ShadowToast.getTextOfLatestToast());
        // After the refusal the start button is enabled again, and no next screen has been
        // started.
        assertTrue(join.findViewById(R.id.get_start_bt).isEnabled());
        assertNull(shadowOf(join).getNextStartedActivity());
    }

    /** Taps start and waits until it can be tapped again, with the progress gone and a message shown. */
    private void startFailsAndCanBeRetried() {
        // Clearing toasts makes the message assertion read this attempt's toast, not one left over
        // from an earlier attempt.
        ShadowToast.reset();
        View start = join.findViewById(R.id.get_start_bt);
        start.performClick();
        // The button becoming enabled again is the signal that the request chain has ended.
        waitFor(start::isEnabled);
        assertEquals("Check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, join.findViewById(R.id.progress_ll).getVisibility());
    }

    @Test
    public void refusedUploadOrUnreadableReplyAllowsRetry() throws Exception {
        fillForm("Ann_1");
        // The server no longer knows this device, so it refuses the photo.
        server.store.users.clear();
        startFailsAndCanBeRetried();

        server.store.addUser(DEVICE_ID);
        // With the device restored, the upload endpoint now returns an HTML body that cannot be
        // parsed as a reply.
        server.store.files.put("/users/upload/profile_img", "<html>".getBytes());
        startFailsAndCanBeRetried();

        server.store.files.remove("/users/upload/profile_img");
        // The upload works again, so this third failure comes from the unreadable reply at the
        // sign step.
        server.store.files.put("/users/sign", "<html>".getBytes());
        startFailsAndCanBeRetried();
        assertNull(shadowOf(join).getNextStartedActivity());
    }

    /**
     * With image access alone the gallery opens and a photo that its provider gives no file path
     * for is read from its Uri; a camera photo still arrives when the screen was recreated while
     * the camera was in front.
     */
    @Test
    public void photoArrivesWithoutPathOrAfterRecreation() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        Intent gallery = pickSource(1);
        File picked = new File(join.getCacheDir(), "picked.jpg");
        writePhoto(picked, Color.BLUE);
        // A content Uri that has no file behind it; registerInputStream is the only way its bytes
        // can be read.
        Uri uri = Uri.parse("content://gallery.example/photos/1");
        shadowOf(join.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        shadowOf(join).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        join.findViewById(R.id.get_start_bt).performClick();
        // Only the photo is set, so the form stops at "Enter your information" instead of "Add a
        // profile photo", which shows the photo was accepted.
        assertEquals("Enter your information", ShadowToast.getTextOfLatestToast());

        // The activity is recreated once before the camera opens, and again (below) while the
        // camera is in front. The result is then delivered to the newest instance, which has to
        // find the photo at the output Uri written earlier.
        join = controller.recreate().get();
        Intent camera = pickSource(0);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(join.getExternalCacheDir(), output.getLastPathSegment()), Color.RED);
        join = controller.recreate().get();
        shadowOf(join).receiveResult(camera, Activity.RESULT_OK, null);
        join.findViewById(R.id.get_start_bt).performClick();
        assertEquals("Enter your information", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incompleteFormShowsItsMessageAndSendsNothing() throws Exception {
        join.findViewById(R.id.get_start_bt).performClick();
        // On an empty form the photo message comes first, before any name check.
        assertEquals("Add a profile photo", ShadowToast.getTextOfLatestToast());

        fillForm("A");
        join.findViewById(R.id.get_start_bt).performClick();
        // "A" has one character, below the 2 to 12 range.
        assertEquals("Your username must be between 2 and 12 characters long.", ShadowToast.getTextOfLatestToast());
        ((Spinner) join.findViewById(R.id.gender_sp)).setSelection(0);
        ((EditText) join.findViewById(R.id.join_username_et)).setText("Ann_1");
        join.findViewById(R.id.get_start_bt).performClick();
        assertEquals("Enter your information", ShadowToast.getTextOfLatestToast());

        // None of the blocked attempts wrote anything: the server's nickname and photo are still
        // empty.
        assertEquals("", server.store.userByDevice(DEVICE_ID).s("profile_img"));
        assertEquals("", server.store.userByDevice(DEVICE_ID).s("nickname"));
    }

    @Test
    public void privacyPolicyAndTermsOpenTheirPdfs() throws Exception {
        String[] titles = {"Privacy Policy", "Terms of Service"};
        String[] assets = {"PrivacyPolicy.pdf", "TermsOfService.pdf"};
        int[] views = {R.id.privacy_policy_tv, R.id.terms_of_service_tv};
        // Runs once per link; index 0 is the privacy policy and index 1 the terms.
        for (int i = 0; i < 2; i++) {
            join.findViewById(views[i]).performClick();
            Intent intent = shadowOf(join).getNextStartedActivity();
            assertEquals(titles[i], intent.getStringExtra("title"));
            // The viewer is built from the intent the link started, so the title and asset travel
            // through that intent.
            PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
            byte[] asset = app().getAssets().open(assets[i]).readAllBytes();
            // The viewer reports the PDF's size, which must equal the byte length of the matching
            // asset.
            assertEquals("PDF, " + asset.length + " bytes", ((TextView) pdf.findViewById(R.id.pdf_v)).getText().toString());
            // delete_title_tv shows only for the privacy policy.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, pdf.findViewById(R.id.delete_title_tv).getVisibility());
        }
    }
}
