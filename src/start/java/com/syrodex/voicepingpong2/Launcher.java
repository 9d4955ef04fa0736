/*
 * Walks from screen to screen. start sets up the server and the base URL, then builds the activity
 * that the current intent names. runUntilSettled works through that activity's work and returns
 * the next started intent, and show prints and draws the screen. The intent handed between them is
 * the only state they share, and a null intent ends the walk.
 */
package com.syrodex.voicepingpong2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

/**
 * The start: does Android's part under Robolectric and no more. It starts the replacement server
 * on this machine, launches the manifest's launcher activity, runs the main looper until the
 * network has answered, follows each activity that is started, and for each screen prints its
 * class and visible texts and saves a PNG of it in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        server.trustInThisJvm();
        // Must come before the first activity is built, because ApiConfig reads this property
        // once, when the class is first used.
        System.setProperty("api.base.url", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        // Capped at ten screens, so screens that keep starting one another still end; a screen
        // that starts nothing ends the walk sooner.
        for (int n = 1; intent != null && n <= 10; n++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = runUntilSettled(app);
            show(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
        }
        server.stop();
    }

    /** Runs the main looper until a screen is started or nothing has happened for two seconds. */
    private static Intent runUntilSettled(Application app) throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < quietUntil) {
            // Pending main-thread work pushes the deadline back, so the two seconds count from the
            // last busy moment; work posted at 1.9 s gives the screen until 3.9 s.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quietUntil = System.currentTimeMillis() + 2000;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component names no activity class to build, so it is passed
            // over.
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The view is measured and laid out at the display's size here, so its drawing fills the
        // bitmap made at that same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so none of the texts under it are
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
