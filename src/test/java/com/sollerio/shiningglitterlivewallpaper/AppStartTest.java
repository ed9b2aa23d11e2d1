/*
 * Launches the splash activity with a launcher intent and checks the timing of its handoff:
 * nothing may start before 2.9 s, and the main activity must have started by 3.1 s while the
 * splash finishes. The main activity is then built from the exact intent the splash sent. Its
 * decor view is drawn into a bitmap, which native graphics mode fills with real pixels, and saved
 * as a PNG.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher would: the splash, then after 3 s the main screen, whose picture
 * is saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void splashOpensMainScreenAfterThreeSeconds() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The main looper's clock moves 2900 ms, just under 3 s, so no activity may have started
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Another 200 ms brings the total to 3100 ms, past the 3 s delay, so the main activity
        // intent must now be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main activity is built from the splash's own intent, so it sees the same extras and
        // flags.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        View screen = main.get().getWindow().getDecorView();
        // After setup the decor view has been laid out, so its width and height are non-zero and
        // can size the bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-zero file length shows the PNG was written. The relative path resolves against the
        // test's working directory.
        assertTrue(png.length() > 0);
    }
}
