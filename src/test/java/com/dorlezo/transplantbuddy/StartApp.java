/*
 * Runs the app as its launcher would, under Robolectric: it starts the test backend, builds each
 * activity from the intent the previous one started until none follows, and reports which activity
 * ended up shown. In native graphics mode it also lays the window out at 480×800, draws it into a
 * bitmap and saves it as a PNG.
 */
package com.dorlezo.transplantbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.runners.model.InitializationError;

import java.io.FileOutputStream;

/**
 * The app's start command (README): the launcher activity from the manifest's MAIN/LAUNCHER
 * filter under Robolectric, with the backend replacement on loopback; follows the activities it
 * starts, names the screen shown and, where Robolectric has a native graphics library for this
 * machine, writes a picture of it to -Dshot (default target/start.png).
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
    /** NATIVE graphics where nativeruntime-dist-compat holds this machine's library; else LEGACY. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        static boolean nativeGraphics() {
            String os = System.getProperty("os.name").toLowerCase();
            // amd64 and x86_64 map to one folder name; any other architecture, such as aarch64, is
            // used as reported.
            String arch = System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64" : System.getProperty("os.arch");
            // E.g. Linux on amd64 looks for native/linux/x86_64/ on the classpath; any system that
            // is neither Linux nor macOS is treated as Windows.
            String dir = "native/" + (os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : "windows") + "/" + arch + "/";
            return Runner.class.getClassLoader().getResource(dir) != null;
        }

        static {
            // Runs when Runner is loaded, before its constructor hands the test class to
            // RobolectricTestRunner.
            System.setProperty("robolectric.graphicsMode", nativeGraphics() ? "NATIVE" : "LEGACY");
        }
    }

    @Test
    public void start() throws Exception {
        // Starts the backend and points the base-URL setting at it before the app's classes make
        // requests.
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = null;
        // The walk stops when the activity started nothing or the intent names no explicit
        // component.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
            // With a condition that is already true, this idles the main looper once, so work the
            // activity queued, such as Volley answers, runs before the next check.
            TestBackend.await(() -> true);
            // Null when the activity started nothing, which ends the loop with that activity as
            // the one shown.
            intent = shadowOf(shown).getNextStartedActivity();
        }
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("StartApp: " + shown.getClass().getName() + " shown; no picture: Robolectric has no native"
                    + " graphics library for " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
            return;
        }
        View root = shown.getWindow().getDecorView();
        // An exact measure and layout give the decor view a 480×800 size; without them it would
        // have no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("shot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + shown.getClass().getName() + " shown, picture in " + file);
    }
}
