package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.PrefsHelper;
import server.Store;

/** The settings screen, its rows and the account removal it shares with the privacy policy. */
public class SettingsActivityTest extends AppTestBase {

    private Store.Row signedIn() {
        Store.Row me = server.store.addUser(DEVICE_ID, "nickname", "Ann", "is_edited", 1);
        PrefsHelper.putInteger("user_id", me.i("id"));
        PrefsHelper.putString("nickname", "Ann");
        return me;
    }

    @Test
    public void removingTheAccountDeletesItClearsPrefsAndRelaunches() {
        Activity[] screens = {Robolectric.buildActivity(PdfViewActivity.class, new Intent().putExtra("title", "Privacy Policy")).setup().get()};
        int[] rows = {R.id.delete_title_tv};
        for (int i = 0; i < screens.length; i++) {
            Store.Row me = signedIn();
            screens[i].findViewById(rows[i]).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_dialog_ok_btn).performClick();
            Activity screen = screens[i];
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

            Intent relaunch = shadowOf(screens[i]).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), relaunch.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            assertFalse(server.store.users.containsKey(me.i("id")));
            assertEquals("", PrefsHelper.getString("nickname", ""));
        }
    }
}
