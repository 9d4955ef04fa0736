/*
 * Exercises the post screen from recording to upload. Steps covered: playback, choosing a target
 * country or language through CountryAndLangActivity, a gender filter and attached photos. After
 * sending, the store must hold the record, its voice bytes, its full-size image and a room pairing
 * the sender with the one user who matches. A second test first sends with the upload host pointed
 * at a missing path to check that the screen recovers. It then restores the host so the same
 * recording reaches a user under a filter that neither list contains. The last test checks photo
 * downsampling in native graphics mode, so real pixels are encoded and decoded.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.util.FileStorage;
import app.util.PrefsHelper;
import server.Store;

public class PostActivityTest extends VoiceTestBase {

    /** Opens CountryAndLangActivity from the post screen, taps a row of one of its lists and hands its result back. */
    private static String pick(PostActivity post, int list, int position) {
        // The language label opens the picker for a result; the request intent is reused to build
        // the picker so it gets the same extras.
        post.findViewById(R.id.lang_tv).performClick();
        ShadowActivity.IntentForResult request = shadowOf(post).getNextStartedActivityForResult();
        CountryAndLangActivity picker = Robolectric.buildActivity(CountryAndLangActivity.class, request.intent).setup().get();
        View picked = row(picker.findViewById(list), position);
        picked.performClick();
        // The picker's own result code and data are fed back as if it had finished, which is what
        // updates the post screen's label.
        shadowOf(post).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Returns the tapped row's text so the caller can compare it with the label after the
        // result.
        return ((TextView) picked.findViewById(R.id.locale_tv)).getText().toString();
    }

    @Test
    public void recordedMessageWithPhotoGoesToAUserOfTheChosenCountryAndGender() throws Exception {
        // With locale kr and this country names file, the label opens on "South Korea".
        PrefsHelper.putString("locale", "kr");
        FileStorage.writeTextFile(app(), "post_country", "{\"kr\":\"South Korea\",\"us\":\"United States\"}");
        // Of the three candidates only Cat is in us with sex 0, which the later country pick and
        // female filter select; Bob fails on gender and Dan on country.
        server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1, "locale", "us", "sex", 1);
        Store.Row cat = server.store.addUser("dev-3", "nickname", "Cat", "is_edited", 1, "locale", "us", "sex", 0);
        server.store.addUser("dev-4", "nickname", "Dan", "is_edited", 1, "locale", "kr", "sex", 0);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("kind", 0)).setup().get();
        TextView label = post.findViewById(R.id.lang_tv);
        assertEquals("South Korea", label.getText().toString());

        // Sending before anything is recorded is refused with a toast.
        post.findViewById(R.id.send_ll).performClick();
        assertEquals("Please record first", ShadowToast.getTextOfLatestToast());

        record(post, 5);
        assertEquals("00:05", ((TextView) post.findViewById(R.id.time_tv)).getText().toString());
        // A further tap on the record button after the five-second take sets the progress bar's
        // maximum to 3000 and shows the visualizer; idle(4) then moves time on before the picks.
        post.findViewById(R.id.start_rec_btn).performClick();
        assertEquals(3000, ((SeekBar) post.findViewById(R.id.rec_progress_bar)).getMax());
        assertEquals(View.VISIBLE, post.findViewById(R.id.visualizer).getVisibility());
        idle(4);

        // Picking language row 0 and then country row 1 each replace the label with that row's
        // text; the country pick also stores "us" as post_country.
        assertEquals(pick(post, R.id.language_rv, 0), label.getText().toString());
        assertEquals(pick(post, R.id.country_rv, 1), label.getText().toString());
        assertEquals("us", PrefsHelper.getString("post_country", ""));
        // The gender dialog reuses the language_rv id for its list; its row 2 is female, stored as
        // post_gender 0, and hides the male check.
        post.findViewById(R.id.woman_cb_ll).performClick();
        View female = row(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.language_rv), 2);
        female.performClick();
        assertEquals(0, (int) PrefsHelper.getInteger("post_gender", 2));
        assertEquals(View.GONE, post.findViewById(R.id.man_check_v).getVisibility());
        attachPhotos(post);

        post.findViewById(R.id.send_ll).performClick();
        // The send is done once a record exists and a dialog is showing; dismissing that dialog
        // lets the screen finish.
        waitFor(() -> !server.store.records.isEmpty() && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(post::isFinishing);

        Store.Row sent = server.store.records.get(0);
        Store.Row room = server.store.rooms.get(0);
        // The new room runs from the signed-in user to Cat, and the record is addressed to her.
        assertEquals(Arrays.asList(me.i("id"), cat.i("id")), Arrays.asList(room.i("user_id"), room.i("receipt_user_id")));
        assertEquals(cat.i("id"), sent.i("receipt_user_id"));
        assertEquals("5.0", sent.s("duration"));
        assertEquals(VOICE.length, server.store.files.get("voice/" + sent.s("file_name")).length);
        // The record names the thumbnail, ending in _t.png; swapping in .png finds the full photo,
        // whose pixel at (20, 15) must be mostly blue with little red.
        byte[] image = server.store.files.get(sent.s("record_image_path").replace("_t.png", ".png"));
        Bitmap photo = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertTrue(Color.blue(photo.getPixel(20, 15)) > 200 && Color.red(photo.getPixel(20, 15)) < 50);
    }

    @Test
    public void aFailedUploadFreesTheScreenAndAFilterOfNeitherListSendsToAnyone() throws Exception {
        // xx is in neither list, so no country or language filter applies and Bob, the only other
        // user, receives the post.
        PrefsHelper.putString("post_country", "xx");
        Store.Row bob = server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1, "locale", "us", "language", "en");
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("kind", 0)).setup().get();
        record(post, 2);
        // A missing path as upload host makes this send fail; the test then waits for the send
        // button to be enabled again and checks the overlay and the connection toast.
        PrefsHelper.putString("upload_host", server.url() + "/none");
        post.findViewById(R.id.send_ll).performClick();
        waitFor(() -> post.findViewById(R.id.send_ll).isEnabled());
        assertEquals(View.GONE, post.findViewById(R.id.progress_ll).getVisibility());
        assertEquals("Check your internet connection and try again.", ShadowToast.getTextOfLatestToast());

        // With the host restored, the same recording is sent again without re-recording.
        PrefsHelper.putString("upload_host", server.url());
        post.findViewById(R.id.send_ll).performClick();
        waitFor(() -> !server.store.records.isEmpty());
        assertEquals(bob.i("id"), server.store.records.get(0).i("receipt_user_id"));
    }

    /** A common camera size, 3000 by 2000, is decoded at half size rather than whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLargePhotoIsDownsampled() throws Exception {
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("kind", 0)).setup().get();
        // The JPEG is written to the cache, and item 1 of the photo dialog starts the gallery
        // pick; galleryPhoto turns the file into the uri handed back as the result.
        File picked = new File(post.getCacheDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        ImageView photo = post.findViewById(R.id.post_img_iv);
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(post).getNextStartedActivityForResult().intent;
        shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryPhoto(post, picked)));
        assertEquals(1500, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }
}
