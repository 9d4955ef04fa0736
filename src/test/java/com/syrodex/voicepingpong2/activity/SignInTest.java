/*
 * Exercises LoginActivity and GoogleAuthActivity sign-in through Robolectric; the account to sign
 * in as is passed in a system property. signIn taps a provider row. For Google it also feeds the
 * sign-in request back as an OK result, while the Apple row starts nothing for result. The tests
 * check three flows. A normal sign-in adopts the user already linked to the account and restarts
 * at the intro. Linking from settings either shows a taken toast or stores the link and finishes
 * without opening another screen. The first-run Google link opens the voice introduction screen.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsHelper;
import server.Store;

/** LoginActivity (sign in, or link from settings) and GoogleAuthActivity (link at first run). */
public class SignInTest extends AppTestBase {

    /** Taps a sign-in row as the account; for Google, its sign-in screen answers with the account. */
    private static void signIn(Activity screen, int row, String account) {
        // A JVM-wide system property, so each call overwrites the account set by the one before.
        System.setProperty("signin.account", account);
        screen.findViewById(row).performClick();
        // The Apple row starts no activity for result, so for it the wait ends at once; for Google
        // it lasts until the sign-in screen has been requested.
        waitFor(() -> row == R.id.sign_apple_ll || shadowOf(screen).peekNextStartedActivityForResult() != null);
        if (row == R.id.sign_google_ll) {
            Intent google = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Also pops the sign-in intent from the plain started-activity queue, so a later
            // nextScreen read sees the screen that follows sign-in.
            shadowOf(screen).getNextStartedActivity();
            // Delivers RESULT_OK with the request intent itself as the data, completing the Google
            // round trip.
            shadowOf(screen).receiveResult(google, Activity.RESULT_OK, google);
        }
    }

    /**
     * Waits until the app has started some activity and pops it, so the intent is gone from the
     * queue for later checks.
     */
    private static Intent nextScreen() {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void googleAndAppleSignInRestartAtIntro() {
        server.store.addUser(DEVICE_ID);
        // A second user on another phone already holds the account; signing in with it must move
        // this device onto that row, as the userByDevice assertion checks.
        Store.Row ann = server.store.addUser("old-phone", "nickname", "Ann", "is_edited", 1, "link_account", "ann@example.invalid");
        for (int row : new int[]{R.id.sign_google_ll, R.id.sign_apple_ll}) {
            // Cleared on each pass so the stored-link assertion proves this pass's sign-in wrote
            // it.
            PrefsHelper.putString("link_account", "");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            signIn(login, row, "ann@example.invalid");

            // Sign-in from the plain login screen must relaunch the intro screen and finish the
            // login screen.
            assertEquals(IntroActivity.class.getName(), nextScreen().getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertEquals("ann@example.invalid", PrefsHelper.getString("link_account", ""));
            assertEquals(ann, server.store.userByDevice(DEVICE_ID));
        }
    }

    @Test
    public void linkingFromSettingsFinishesOrShowsTaken() {
        Store.Row me = server.store.addUser(DEVICE_ID);
        // Another phone already owns this account, so linking it here must be refused.
        server.store.addUser("other-phone", "link_account", "bob@example.invalid");
        PrefsHelper.putInteger("user_id", me.i("id"));
        // Both attempts reuse this intent, whose "kind" extra marks the linking-from-settings
        // case.
        Intent settings = new Intent(app(), LoginActivity.class).putExtra("kind", "set");

        LoginActivity taken = Robolectric.buildActivity(LoginActivity.class, settings).setup().get();
        signIn(taken, R.id.sign_google_ll, "bob@example.invalid");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("That username is taken. Try another.", ShadowToast.getTextOfLatestToast());
        // The refused link leaves the stored account empty.
        assertEquals("", PrefsHelper.getString("link_account", ""));

        LoginActivity link = Robolectric.buildActivity(LoginActivity.class, settings).setup().get();
        signIn(link, R.id.sign_apple_ll, "me@example.invalid");
        waitFor(link::isFinishing);
        assertEquals("me@example.invalid", PrefsHelper.getString("link_account", ""));
        // The server row itself carries the new link, not just the local prefs.
        assertEquals("me@example.invalid", me.s("link_account"));
        // A settings link finishes back to the caller without starting any screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void googleAuthLinksThenOpensTheVoiceBio() {
        Store.Row me = server.store.addUser(DEVICE_ID, "nickname", "Ann", "is_edited", 1);
        PrefsHelper.putInteger("user_id", me.i("id"));
        GoogleAuthActivity auth = Robolectric.buildActivity(GoogleAuthActivity.class).setup().get();
        signIn(auth, R.id.sign_google_ll, "ann@example.invalid");

        Intent next = nextScreen();
        assertEquals(IntroduceActivity.class.getName(), next.getComponent().getClassName());
        // -1 is only the default for an absent extra, so a missing "where" fails this check as
        // well as a wrong one.
        assertEquals(0, next.getIntExtra("where", -1));
        assertTrue(auth.isFinishing());
        assertEquals("ann@example.invalid", me.s("link_account"));
        assertEquals("ann@example.invalid", PrefsHelper.getString("link_account", ""));
    }
}
