/*
 * Exercises the voice bio screen on top of VoiceTestBase, which supplies me, the VOICE bytes and
 * idle. Before each test my user row gets a linked account and the locale is set to kr.
 * startRecording taps record and writes VOICE where the screen reads the take from. The tests
 * advance time with idle, tap buttons, and check the timer, the visible rows, the uploaded file
 * and the screen that opens after sending.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrodex.voicepingpong2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.util.PrefsHelper;
import config.ApiConfig;

public class IntroduceActivityTest extends VoiceTestBase {
    @Before
    public void linkedAccount() {
        me.with("link_account", "ann@example.invalid");
        ApiConfig.locale = "kr";
    }

    /** Taps record; Robolectric's recorder writes nothing, so the take's file is put where the app reads it. */
    private static void startRecording(IntroduceActivity screen) throws Exception {
        screen.findViewById(R.id.start_rec_btn).performClick();
        // The screen reads the take from TestRecorder/bioVoice.mp3 under the cache directory, so
        // the bytes must be written to exactly this path.
        Files.write(new File(screen.getCacheDir(), "TestRecorder/bioVoice.mp3").toPath(), VOICE);
    }

    private static IntroduceActivity open(int where) {
        return Robolectric.buildActivity(IntroduceActivity.class, new Intent().putExtra("where", where)).setup().get();
    }

    @Test
    public void recordPlayDiscardAndUploadThenMain() throws Exception {
        IntroduceActivity screen = open(0);
        startRecording(screen);
        // After idling 61 the timer shows 01:00 and the send row appears, so the take ended on its
        // own at the one-minute mark.
        idle(61);
        assertEquals("01:00", ((TextView) screen.findViewById(R.id.time_tv)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.introduce_send_ll).getVisibility());

        // Tapping again plays the take back, which shows the seek bar with a maximum of 3000 and
        // the visualizer.
        screen.findViewById(R.id.start_rec_btn).performClick();
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.rec_progress_bar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.visualizer).getVisibility());
        idle(4);

        // Reset discards the take, and send then only shows a toast.
        screen.findViewById(R.id.reset_iv).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.introduce_send_ll).getVisibility());
        screen.findViewById(R.id.send_ll).performClick();
        assertEquals("Please record first", ShadowToast.getTextOfLatestToast());

        startRecording(screen);
        idle(5);
        // Stops the second take after 5, so there is a take to send.
        screen.findViewById(R.id.start_rec_btn).performClick();
        screen.findViewById(R.id.send_ll).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The preference and my store row name the same bio file, and the stored file holds
        // exactly VOICE.
        assertEquals(me.s("bio_voice"), PrefsHelper.getString("bio_voice", ""));
        assertArrayEquals(VOICE, server.store.files.get("voice/" + me.s("bio_voice")));
    }

    @Test
    public void editingTheBioClosesAfterUpload() throws Exception {
        // Opened with where 1, the screen only finishes after the upload and starts no other
        // screen.
        IntroduceActivity screen = open(1);
        startRecording(screen);
        idle(2);
        screen.findViewById(R.id.start_rec_btn).performClick();
        screen.findViewById(R.id.send_ll).performClick();
        waitFor(screen::isFinishing);

        assertEquals(me.s("bio_voice"), PrefsHelper.getString("bio_voice", ""));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anAnswerWithoutProcFreesTheSendButton() throws Exception {
        IntroduceActivity screen = open(1);
        startRecording(screen);
        idle(2);
        screen.findViewById(R.id.start_rec_btn).performClick();
        String base = ApiConfig.baseUrl;
        // Requests under /none get an answer without proc; the send button must come back enabled,
        // the progress hidden and the screen open.
        ApiConfig.baseUrl = server.url() + "/none";
        try {
            screen.findViewById(R.id.send_ll).performClick();
            waitFor(() -> screen.findViewById(R.id.send_ll).isEnabled());
        } finally {
            // Restored in finally so later tests reach the test server again.
            ApiConfig.baseUrl = base;
        }
        assertEquals(View.GONE, screen.findViewById(R.id.progress_ll).getVisibility());
        assertFalse(screen.isFinishing());
    }
}
