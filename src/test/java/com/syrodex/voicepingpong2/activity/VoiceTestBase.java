/*
 * Gives voice screen tests a signed-up user and helpers for recording, attaching photos, opening
 * the inbox and seeding rooms and voice records. signedUpUser runs before each test. It adds a
 * user for this device and stores its id and the upload host in prefs. It also grants audio,
 * camera and media permissions and makes every media source report a length of 3000 ms. record
 * writes fixed bytes to the recorder's output path between its two taps. room and voice add rows
 * straight to the store, and voice also stores the audio under a key built from the record id.
 */
package com.syrodex.voicepingpong2.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import app.util.PrefsHelper;
import app.util.VoiceRecorder;
import server.Store;

/** A signed-up user with the permissions granted, the take and photo set-up the screens need. */
public abstract class VoiceTestBase extends AppTestBase {
    /**
     * The same bytes serve as each recorded take and as each seeded record's file.
     */
    protected static final byte[] VOICE = "voice bytes".getBytes();
    /**
     * Set afresh before each test by signedUpUser.
     */
    protected Store.Row me;

    @Before
    public void signedUpUser() {
        // Marked as edited, with a nickname and locale, like a user who finished sign-up.
        me = server.store.addUser(DEVICE_ID, "nickname", "Ann", "is_edited", 1, "locale", "kr");
        PrefsHelper.putInteger("user_id", me.i("id"));
        // Points the upload host pref at the server's url.
        PrefsHelper.putString("upload_host", server.url());
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // Every media source reports a 3000 ms duration with no preparation delay, whatever file
        // it names.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Advances the main looper in 100 ms steps, ten per second: idle(3) is 30 steps, so timers
     * posted along the way fire in order.
     */
    protected static void idle(int seconds) {
        for (int tick = 0; tick < seconds * 10; tick++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Records a take of some seconds; Robolectric's recorder writes nothing, so the file is put where the app reads it. */
    protected static void record(Activity screen, int seconds) throws Exception {
        screen.findViewById(R.id.start_rec_btn).performClick();
        // path.get(null) reads outputPath as a static field, after the start tap, so the bytes go
        // to the path that tap left.
        Field path = VoiceRecorder.class.getDeclaredField("outputPath");
        path.setAccessible(true);
        Files.write(new File((String) path.get(null)).toPath(), VOICE);
        idle(seconds);
        // A second tap on the same button ends the take after the idled seconds.
        screen.findViewById(R.id.start_rec_btn).performClick();
    }

    /** Attaches a red photo from the camera, then replaces it with a blue one from the gallery. */
    protected static void attachPhotos(Activity screen) throws Exception {
        // pickSource's item is the dialog row: 0 is the camera and 1 the gallery.
        Intent camera = pickSource(screen, 0);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result has no data, so the red photo is written into the external cache under
        // the name from EXTRA_OUTPUT.
        writePhoto(new File(screen.getExternalCacheDir(), output.getLastPathSegment()), Color.RED);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        Intent gallery = pickSource(screen, 1);
        File picked = new File(screen.getCacheDir(), "picked.jpg");
        writePhoto(picked, Color.BLUE);
        // Unlike the camera result, the gallery result carries the photo's Uri as its intent data.
        Uri uri = galleryPhoto(screen, picked);
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Intent pickSource(Activity screen, int item) {
        // Each call taps the photo view again and opens a new source dialog; the latest dialog is
        // the one clicked.
        screen.findViewById(R.id.post_img_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    protected static RoomListActivity openInbox() {
        RoomListActivity inbox = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        // The inbox loads asynchronously and is ready once the pager is visible and its first page
        // has rows.
        waitFor(() -> inbox.findViewById(R.id.room_vp).getVisibility() == View.VISIBLE && records(inbox).getChildCount() > 0);
        return inbox;
    }

    /** The rows of the room on screen: its records, an ad row and the footer. */
    protected static ViewGroup records(RoomListActivity inbox) {
        ViewGroup pager = inbox.findViewById(R.id.room_vp);
        // Before the pager has a page this returns the pager itself, whose child count of 0 keeps
        // the openInbox wait going.
        return pager.getChildCount() == 0 ? pager : pager.getChildAt(0).findViewById(R.id.recordings_rv);
    }

    protected static View row(View list, int position) {
        // Position is a laid-out child index, not an adapter position, so it shifts if the list
        // scrolls.
        return ((ViewGroup) list).getChildAt(position);
    }

    /** A room between two users, as the server keeps it. */
    protected static Store.Row room(Store.Row from, Store.Row to) {
        // Takes its id from the store's nextId; from is the room's starter and to its receiver.
        Store.Row room = new Store.Row("id", server.store.nextId(), "user_id", from.i("id"), "receipt_user_id", to.i("id"), "date", System.currentTimeMillis());
        server.store.rooms.add(room);
        return room;
    }

    /** A voice record sent in a room, with its file on the server. */
    protected static Store.Row voice(Store.Row room, Store.Row from) {
        int id = server.store.nextId();
        // The receiver is the side of the room the sender is not: in a room from A to B, a voice
        // from B goes to A.
        Store.Row record = new Store.Row("id", id, "room_id", room.i("id"), "user_id", from.i("id"),
                "receipt_user_id", room.i(room.i("user_id") == from.i("id") ? "receipt_user_id" : "user_id"),
                "file_name", "v" + id + ".mp3", "file_host", server.url(), "like.is_like", -1, "is_read", 0,
                "record_image_path", null, "date", System.currentTimeMillis());
        server.store.records.add(record);
        // The file key is "voice/" plus the file_name, so record id 7 stores its bytes under
        // voice/v7.mp3.
        server.store.files.put("voice/v" + id + ".mp3", VOICE);
        return record;
    }
}
