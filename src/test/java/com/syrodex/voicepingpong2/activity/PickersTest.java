/*
 * Covers the language list, the country list, the combined country-and-language picker, and the
 * lock screen's start-up for each kind. The language test builds its intent from the
 * select_language asset in the order of the asset's keys; the country tests use the two-entry list
 * from countries(). For each picker the tests check what it shows first and what a tap on a row
 * writes to the server user, ApiConfig and PrefsHelper and returns as the activity result.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;

import app.model.CountryItem;
import app.model.LocaleItem;
import app.util.FileStorage;
import app.util.PrefsHelper;
import config.ApiConfig;
import server.Store;

/** The language and country pickers, and the lock screen. */
public class PickersTest extends AppTestBase {

    /**
     * Two countries in a fixed order: South Korea at 0 and United States at 1.
     */
    private static ArrayList<CountryItem> countries() {
        ArrayList<CountryItem> list = new ArrayList<>();
        for (String[] c : new String[][]{{"South Korea", "kr"}, {"United States", "us"}}) {
            CountryItem item = new CountryItem();
            item.setValues(c[0], c[1]);
            list.add(item);
        }
        return list;
    }

    private static View row(Activity screen, int list, int position) {
        // Takes the child at that index, which matches the list position while the list is still
        // at its top right after setup.
        return ((ViewGroup) screen.findViewById(list)).getChildAt(position);
    }

    @Test
    public void choosingTheAppLanguageUpdatesItAndReturns() throws Exception {
        Store.Row me = server.store.addUser(DEVICE_ID);
        ArrayList<String> names = new ArrayList<>(), codes = new ArrayList<>();
        JSONObject asset = new JSONObject(FileStorage.readAssetJson(app(), "select_language"));
        for (Iterator<String> keys = asset.keys(); keys.hasNext(); ) {
            String name = keys.next();
            names.add(name);
            codes.add(asset.getString(name));
        }
        // Names and codes go in as parallel lists, so entry i of "key" matches entry i of "value".
        Intent intent = new Intent().putStringArrayListExtra("key", names).putStringArrayListExtra("value", codes);
        LanguageListActivity screen = Robolectric.buildActivity(LanguageListActivity.class, intent).setup().get();

        // On this English device, English heads the list even though it is the asset's first entry.
        View header = row(screen, R.id.language_rv, 0);
        assertNotNull(header.findViewById(R.id.header_divider_v));
        assertEquals("English", ((TextView) header.findViewById(R.id.language_tv)).getText().toString());

        // Rows are shifted by one for the English header. If "zh-TW" is the third code (index 2),
        // row 3 is tapped.
        row(screen, R.id.language_rv, 1 + codes.indexOf("zh-TW")).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server and ApiConfig get the base code "zh", while the preference keeps the full
        // "zh-TW".
        assertEquals("zh", me.s("language"));
        assertEquals("zh", ApiConfig.language);
        assertEquals("zh-TW", PrefsHelper.getString("app_language", ""));
    }

    @Test
    public void choosingTheCountryUpdatesTheLocaleAndReturnsItsPosition() {
        Store.Row me = server.store.addUser(DEVICE_ID);
        Intent intent = new Intent().putExtra("locale_data", countries());
        LocaleListActivity screen = Robolectric.buildActivity(LocaleListActivity.class, intent).setup().get();
        // The first country row shows a flag drawable.
        assertNotNull(((ImageView) row(screen, R.id.locale_rv, 0).findViewById(R.id.locale_iv)).getDrawable());

        row(screen, R.id.locale_rv, 1).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Row 1 is United States, so position 1 is returned and "us" is stored on the server, in
        // ApiConfig and in preferences.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("position", -1));
        assertEquals("us", me.s("locale"));
        assertEquals("us", ApiConfig.locale);
        assertEquals("us", PrefsHelper.getString("locale", ""));
    }

    @Test
    public void countryAndLanguageResultsCarryCodeAndName() {
        ArrayList<LocaleItem> languages = new ArrayList<>();
        languages.add(new LocaleItem("English", "en"));
        languages.add(new LocaleItem("한국어", "ko"));
        Intent intent = new Intent().putExtra("country_data", countries()).putExtra("language_data", languages)
                .putExtra("country_position", 0).putExtra("language_position", -1);
        // One row per kind: the expected kind, code and name. For kind 0, tapping row 1 gives "us"
        // and "United States".
        String[][] expected = {{"0", "us", "United States"}, {"1", "ko", "한국어"}};
        int[] lists = {R.id.country_rv, R.id.language_rv};
        for (int kind = 0; kind < 2; kind++) {
            CountryAndLangActivity screen = Robolectric.buildActivity(CountryAndLangActivity.class, intent).setup().get();
            // The check mark is visible on country row 0 and invisible on language row 0,
            // following the positions given.
            assertEquals(kind == 0 ? View.VISIBLE : View.INVISIBLE,
                    row(screen, lists[kind], 0).findViewById(R.id.locale_check_iv).getVisibility());
            row(screen, lists[kind], 1).performClick();

            // The picker finishes right after the tap, with no waiting, and returns the kind, the
            // position and both strings.
            assertTrue(screen.isFinishing());
            Intent result = shadowOf(screen).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(kind, result.getIntExtra("kind", -1));
            assertEquals(1, result.getIntExtra("position", -1));
            assertEquals(expected[kind][1], result.getStringExtra("value"));
            assertEquals(expected[kind][2], result.getStringExtra("value2"));
        }
    }

    @Test
    public void lockScreenOpensForEachKind() {
        // Opens the lock screen with no kind, then kind 0, then kind 1. Each one shows its message
        // and title and stays open.
        for (Intent intent : new Intent[]{new Intent(), new Intent().putExtra("kind", 0), new Intent().putExtra("kind", 1)}) {
            LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
            assertNotNull(lock.findViewById(R.id.lock_tv));
            assertNotNull(lock.findViewById(R.id.lock_title_tv));
            assertFalse(lock.isFinishing());
        }
    }
}
