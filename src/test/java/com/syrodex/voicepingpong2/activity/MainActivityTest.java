/*
 * Checks the home screen using VoiceTestBase's signed-in user me and its room and voice helpers.
 * The setup has two messages from Bob to me and one message that me sent elsewhere. The test reads
 * the shown counts and the badge broadcast, the activity each button starts, and the inbox opening
 * from a message notice.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import app.util.PrefsHelper;
import server.Store;

public class MainActivityTest extends VoiceTestBase {

    @Test
    public void homeShowsCountsAndOpensEachSection() {
        Store.Row bob = server.store.addUser("dev-2", "nickname", "Bob", "is_edited", 1);
        Store.Row room = room(bob, me);
        // Bob sends two voices in his room with me. The third voice, sent by me in another room,
        // is not among the two counted.
        voice(room, bob);
        voice(room, bob);
        voice(room(me, server.store.addUser("dev-3", "is_edited", 1)), me);
        // The extra "fcm" set to "no" goes into the launch intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fcm", "no")).setup().get();
        TextView newRecords = home.findViewById(R.id.new_record_tv);
        // The count text fills in asynchronously, so the test waits until it is non-empty.
        waitFor(() -> newRecords.getText().length() > 0);

        assertEquals("2 new voice messages", newRecords.getText().toString());
        Button inbox = home.findViewById(R.id.room_bt);
        waitFor(() -> inbox.getText().toString().equals("Messages(2)"));
        List<Intent> badges = shadowOf(app()).getBroadcastIntents();
        // The newest broadcast carries badge_count 2; the default of -1 would show the extra was
        // missing.
        assertEquals(2, badges.get(badges.size() - 1).getIntExtra("badge_count", -1));

        home.findViewById(R.id.post_bt).performClick();
        Intent post = shadowOf(home).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(0, post.getIntExtra("kind", -1));
        inbox.performClick();
        assertEquals(RoomListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.people_bt).performClick();
        assertEquals(PeopleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.settings_bt).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // With the home up, a message notice opens the inbox at once.
        PrefsHelper.putBoolean("is_edited", true);
        // is_edited is set just before, and the notice with "fcm" set to "msg" makes
        // CheckIntentActivity start the inbox directly.
        Robolectric.buildActivity(CheckIntentActivity.class, new Intent().putExtra("fcm", "msg")).setup();
        assertEquals(RoomListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
