/*
 * Looks up UI text in a language.json asset, where each key maps to an object of translations
 * keyed by language code.
 */
package app.util;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

public class LocalizedStrings {
    private Context context;

    public LocalizedStrings(Context context) {
        this.context = context;
        // Initialises PrefsHelper so that localize can read app_language.
        PrefsHelper.getInstance(context);
        try {
            strings = new JSONObject(FileStorage.readAssetJson(context, "language"));
        } catch (Exception e) {

        }
    }

    private String result;
    private JSONObject strings;

    public String localize(String key) {
        result = "";
        try {
            JSONObject obj = new JSONObject(strings.getString(key));
            // Picks the stored app_language, or the device language when none is stored, falling
            // back to "en"; any failure, including strings being null after a failed asset load,
            // returns the key itself.
            result = (obj.has(PrefsHelper.getString("app_language", Locale.getDefault().getLanguage()))) ? obj.getString(PrefsHelper.getString("app_language", Locale.getDefault().getLanguage())) : obj.getString("en");
        } catch (Exception e) {
            result = key;
        }
        // Turn {placeholder} parts into %s format specifiers
        return result.replaceAll("[\\{].*?[\\}]", "%s");
    }

}
