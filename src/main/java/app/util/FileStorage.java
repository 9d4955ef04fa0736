/*
 * Stores strings and JSON arrays as one-line text files in the app's private storage, named by the
 * key plus ".txt", and reads JSON assets into a single string. Writers print the value followed by
 * a line break, and readers take back only the first line, so a value must not contain a line
 * break to round-trip. Every failure is swallowed: file readers return null, the asset reader
 * returns an empty string, and writers do nothing.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.json.JSONArray;

public class FileStorage {
    public static String readTextFile(Context context, String key) {
        String str = null;
        try {
            // A missing file throws here and the method returns null, as does an empty file, so
            // callers cannot tell a missing key from a failed read.
            FileInputStream fIn = context.openFileInput(key + ".txt");
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            String readString = buffreader.readLine();
            str =  readString;
            fIn.close();
        } catch (Exception e) {
            str = null;
        }
        return str;
    }

    public static void writeTextFile(Context context, String key, String value) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            FileOutputStream fOut = context.openFileOutput(key + ".txt",
                    Context.MODE_PRIVATE);
            PrintWriter printWriter = new PrintWriter(fOut);
            printWriter.println(value);
            printWriter.close();
            fOut.close();
        } catch (Exception e) {

        }
    }

    public static JSONArray readJsonArrayFile(Context context, String key) {
        JSONArray result = null;
        try {
            FileInputStream fIn = context.openFileInput(key + ".txt");
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            String readString = buffreader.readLine();
            fIn.close();

            // A null first line from an empty file, or text that is not a JSON array, throws and
            // gives null.
            result = new JSONArray(readString);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static void writeJsonArrayFile(Context context, String key, JSONArray value) {
        try {
            // A null array throws here, before the file is opened, so the previous file stays as
            // it was.
            String jsonString = value.toString();
            FileOutputStream fOut = context.openFileOutput(key + ".txt",
                    Context.MODE_PRIVATE);
            PrintWriter printWriter = new PrintWriter(fOut);
            printWriter.println(jsonString);
            printWriter.close();
            fOut.close();
        } catch (Exception e) {

        }
    }

    public static String readAssetJson(Context context, String path) {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream json = context.getResources().getAssets().open(path + ".json", AssetManager.ACCESS_BUFFER);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json));
            // Lines are appended without their line breaks, so a two-line asset comes back as one
            // joined string.
            String str = in.readLine();

            while (str != null) {
                try {
                    buf.append(str);
                    str = in.readLine();
                } catch (Throwable e) {
                    in.close();
                    throw e;
                }
            }

            in.close();
        } catch (Exception e) {
            // Any failure, including a missing asset, yields an empty string rather than null.
            return "";
        }
        return buf.toString();
    }
}
