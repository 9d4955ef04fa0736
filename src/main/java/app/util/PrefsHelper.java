/*
 * Lazily creates one process-wide helper that opens the "penpal" private SharedPreferences and
 * keeps both it and a shared editor in static fields. getInstance must run before any static
 * getter or putter, because those dereference the static fields directly. Each put commits
 * synchronously before it returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private Context context;
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor editor = null;

    /**
     * Synchronised so that concurrent first calls create a single instance; later calls ignore the
     * context they pass.
     */
    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    private PrefsHelper(Context context) {
        this.context = context;
        // The preferences opened with the first caller's context serve every later static call for
        // the life of the process.
        prefs = context.getSharedPreferences("penpal", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private static PrefsHelper instance = null;

    public static long getLong(String key, long defaultValue, String type) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value that is not an int.
     */
    public static Integer getInteger(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void putLong(String key, long value, String type) {
        editor.putLong(key, value).commit();
    }

    public static void putInteger(String key, Integer value) {
        editor.putInt(key, value).commit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
}
