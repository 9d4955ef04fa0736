/*
 * Tests the contact form, the question form and the web view screen through Robolectric against
 * the server's store. contactForm opens a fresh ContactUsActivity and fills its four fields. The
 * photo test picks the camera from the source dialog, writes a photo where the output Uri points,
 * returns RESULT_OK and then sends. The rejection test walks four incomplete forms, each expecting
 * one toast or none, with the button still enabled and nothing stored. The question test checks
 * the length rule, and the web test checks the loaded page and web settings.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.EditText;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.ScrollWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.PrefsHelper;
import server.Store;

/** Contact us, the question form and the web page. */
public class SupportScreensTest extends AppTestBase {

    /**
     * Sets the text directly rather than typing; any TextWatcher on the field still fires.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Each call builds a new activity, so forms checked in a loop share no screen state.
     */
    private static ContactUsActivity contactForm(String name, String phone, String email, String message) {
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        type(screen, R.id.contact_username_et, name);
        type(screen, R.id.contact_phone_et, phone);
        type(screen, R.id.contact_email_et, email);
        type(screen, R.id.contact_us_et, message);
        return screen;
    }

    @Test
    public void contactUsSendsTheFormWithItsPhoto() throws Exception {
        Store.Row me = server.store.addUser(DEVICE_ID);
        PrefsHelper.putInteger("user_id", me.i("id"));
        // The camera item needs this permission granted before the tap.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ContactUsActivity screen = contactForm("Ann Lee", "010-1234", "ann@mail.example", "My voice won't send");
        screen.findViewById(R.id.contact_us_img_iv).performClick();
        // Item 0 of the source dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data, so the screen finds the photo by the name it gave in
        // EXTRA_OUTPUT; the test writes it into the external cache under that Uri's last path
        // segment.
        writePhoto(new File(screen.getExternalCacheDir(), output.getLastPathSegment()), Color.GREEN);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        screen.findViewById(R.id.contact_us_bt).performClick();
        // The overlay shows right after the tap, before the upload completes.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overlay_progress_ll).getVisibility());
        waitFor(screen::isFinishing);
        Store.Row sent = server.store.contacts.get(0);
        assertEquals(me.i("id"), sent.i("user_id"));
        // Joining the four stored columns with spaces compares every field in one assertion.
        assertEquals("Ann Lee 010-1234 ann@mail.example My voice won't send",
                String.join(" ", sent.s("name"), sent.s("tel"), sent.s("email"), sent.s("contents")));
        // The image column holds a key into the server's file map, proving the photo was uploaded
        // with the form.
        assertNotNull(server.store.files.get(sent.s("image")));
    }

    @Test
    public void contactUsRefusesAnIncompleteForm() {
        // Each row is name, phone, email, message and expected toast; the last form has an empty
        // message and expects no toast at all.
        String[][] forms = {{"", "1", "a@b.example", "hi", "Enter first and last name"}, {"Ann", "", "a@b.example", "hi", "Didn't enter the right phone number?"},
                {"Ann", "1", "ann@", "hi", "Email is invalid"}, {"Ann", "1", "a@b.example", "", null}};
        for (String[] form : forms) {
            // Clears the previous pass's toast, so a null here means this form showed none.
            ShadowToast.reset();
            ContactUsActivity screen = contactForm(form[0], form[1], form[2], form[3]);
            screen.findViewById(R.id.contact_us_bt).performClick();
            assertEquals(form[4], ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast());
            // A refused form keeps the send button enabled.
            assertTrue(screen.findViewById(R.id.contact_us_bt).isEnabled());
        }
        assertTrue(server.store.contacts.isEmpty());
    }

    @Test
    public void questionIsSentOnlyWithSixCharactersOrMore() {
        QuestionActivity screen = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        type(screen, R.id.content_et, "Why?");
        screen.findViewById(R.id.send_btn).performClick();
        // "Why?" has 4 characters and is refused with the validation_content message.
        assertEquals(screen.getString(R.string.validation_content), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.content_et, "How do I get Gems?");
        screen.findViewById(R.id.send_btn).performClick();
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store.questions.size());
        assertEquals("How do I get Gems?", server.store.questions.get(0).s("content"));
        // The stored question is keyed by the device id under device_id.
        assertEquals(DEVICE_ID, server.store.questions.get(0).s("device_id"));
    }

    @Test
    public void webViewActivityLoadsItsPage() {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ScrollWebView web = screen.findViewById(R.id.webview);
        assertEquals("https://web.example/test/test2.php", shadowOf(web).getLastLoadedUrl());
        // JavaScript must be enabled for the loaded page.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // No plain-transport content on the secure page, and new-window links open in this view.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertFalse(web.getSettings().supportMultipleWindows());
    }
}
