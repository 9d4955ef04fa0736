package com.syrodex.voicepingpong2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.util.PrefsHelper;
import server.AppServer;

/**
 * Runs each test against the replacement server, started once on this machine, with the app's
 * static state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DEVICE_ID = "test-device";
    protected static AppServer server;

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void resetAppAndServer() throws Exception {
        if (server == null) {
            server = AppServer.start();
            System.setProperty("api.base.url", server.url());
        }
        // Each Robolectric sandbox (one per graphics mode) has its own server; the JVM trusts one.
        server.trustInThisJvm();
        server.reset();
        Field instance = PrefsHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrefsHelper.getInstance(app());
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        config.ApiConfig.language = null;
        config.ApiConfig.countryCode = null;
        config.ApiConfig.appContext = null;
    }

    /** Writes a small JPEG photo of one colour. */
    protected static void writePhoto(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** Lets a gallery pick answer with this file: returns a content Uri whose data column is its path. */
    protected static Uri galleryPhoto(Context context, File picked) {
        Uri uri = Uri.parse("content://gallery.example/photos/" + picked.getName());
        shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return picked.getPath();
            }

            @Override
            public void close() {
            }
        });
        return uri;
    }

    /** Runs the main looper until the condition holds, letting network threads answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
