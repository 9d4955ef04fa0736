package com.syrodex.voicepingpong2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
            server.trustInThisJvm();
            System.setProperty("api.base.url", server.url());
        }
        server.reset();
        Field instance = PrefsHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PrefsHelper.getInstance(app());
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        config.ApiConfig.language = null;
        config.ApiConfig.countryCode = null;
        config.ApiConfig.config = null;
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
