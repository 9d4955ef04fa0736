/*
 * Exercises the password lock from three places: Settings, which sets and removes it;
 * IntroActivity at start-up; and CheckIntentActivity coming back after being stopped. The stored
 * password is read straight from the "penpal" shared preferences under "lpw". type() enters each
 * attempt by firing the field's done action. Robolectric's ShadowActivity does not deliver
 * activity results by itself, so the tests hand each LockActivity result back to its caller with
 * receiveResult.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.util.PrefsHelper;

/** Setting, removing and asking for the app's password, from Settings, the start and a return. */
public class LockActivityTest extends AppTestBase {

    private static SharedPreferences prefs() {
        // Reads the preferences file directly, so the test sees exactly what LockActivity stored
        // under "lpw".
        return app().getSharedPreferences("penpal", Activity.MODE_PRIVATE);
    }

    private static void type(LockActivity lock, String password) {
        EditText field = lock.findViewById(R.id.lock_et);
        field.setText(password);
        // The lock screen handles an attempt when the editor's done action fires; setting the text
        // alone submits nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String message(LockActivity lock) {
        return ((TextView) lock.findViewById(R.id.lock_tv)).getText().toString();
    }

    private static LockActivity lock(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    private static int lockIcon(SettingsActivity settings) {
        // getCreatedFromResId names the drawable resource the icon was loaded from, which tells
        // the locked and unlocked icons apart.
        return shadowOf(((ImageView) settings.findViewById(R.id.set_lock_iv)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsSetsThePasswordTypedTwiceThenRemovesIt() {
        // Registers an edited user and stores its id under user_id before Settings opens.
        PrefsHelper.putInteger("user_id", server.store.addUser(DEVICE_ID, "is_edited", 1).i("id"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.set_lock_ll).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // Settings opens the lock screen for a result with request code 1002.
        assertEquals(1002, request.requestCode);

        LockActivity set = lock(request.intent);
        // Two entries that differ show the mismatch message, store nothing and keep the screen
        // open. A later pair starts the confirmation over.
        type(set, "1234");
        type(set, "4321");
        assertEquals("Passwords do not match", message(set));
        assertNull(prefs().getString("lpw", null));
        assertFalse(set.isFinishing());
        // The same value twice saves it under "lpw" and finishes with RESULT_OK.
        type(set, "1234");
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals("1234", prefs().getString("lpw", null));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // Passing the result to Settings is what switches its icon to the locked drawable.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertEquals(R.drawable.ic_lock_line, lockIcon(settings));

        settings.findViewById(R.id.set_lock_ll).performClick();
        request = shadowOf(settings).getNextStartedActivityForResult();
        LockActivity remove = lock(request.intent);
        // In removal mode a wrong password keeps the stored value; the right one deletes the key
        // and finishes the screen.
        type(remove, "0000");
        assertEquals("Wrong password", message(remove));
        assertEquals("1234", prefs().getString("lpw", null));
        type(remove, "1234");
        assertTrue(remove.isFinishing());
        assertNull(prefs().getString("lpw", null));
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(remove).getResultIntent());
        assertEquals(R.drawable.ic_unlock_line, lockIcon(settings));
    }

    @Test
    public void startAsksForThePasswordBeforeGoingOn() {
        // An edited user with a bio voice, so that after unlocking the start-up goes on to
        // MainActivity.
        server.store.addUser(DEVICE_ID, "is_edited", 1, "bio_voice", "bio.mp3");
        prefs().edit().putString("lpw", "1234").commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(5555, request.requestCode);
        assertEquals(LockActivity.class.getName(), request.intent.getComponent().getClassName());
        // Clears the recorded starts, so the later peek sees only the start made after unlocking.
        shadowOf(app()).clearNextStartedActivities();

        LockActivity lock = lock(request.intent);
        // Back does not dismiss the lock at start-up.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        type(lock, "1");
        assertEquals("Wrong password", message(lock));
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        // Unlocking at start-up leaves the password stored, unlike the removal flow.
        assertEquals("1234", prefs().getString("lpw", null));
        shadowOf(intro).receiveResult(request.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        // The start of MainActivity is recorded asynchronously after the result arrives.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortReturnAsksForThePassword() throws Exception {
        ActivityController<CheckIntentActivity> screen = Robolectric.buildActivity(CheckIntentActivity.class).setup();
        // With no password set, stopping and returning starts nothing.
        screen.pause().stop();
        screen.restart().start().resume();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With a password stored, the same stop and return now starts LockActivity.
        prefs().edit().putString("lpw", "1234").commit();
        screen.pause().stop();
        screen.restart().start().resume();
        assertEquals(LockActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
