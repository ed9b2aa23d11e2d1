/*
 * Drives the glitter drawing screen that the set-wallpaper screen opens for result. It paints with
 * synthetic touch events, erases a band, saves the mask and checks the file, the renderer's static
 * mask path and the settings screen's reaction to RESULT_OK. setUp sets the data folder, puts the
 * photo p1.jpg in place and opens the settings screen through SetScreenTest's helpers. openDraw
 * keeps the result request so that a result can be delivered back by hand. Clicks advance the
 * clock past the screen's 500 ms tap guard, and saving is polled until the draw activity finishes.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.sollerio.shiningglitterlivewallpaper.common.GlitterView;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawGlitterTest {
    /**
     * This is the settings screen that starts drawing and later receives its result.
     */
    private GlitterSetWallpaperActivity setScreen;
    /**
     * The drawing request is kept so receiveResult can deliver RESULT_OK for the same intent.
     */
    private ShadowActivity.IntentForResult drawRequest;

    @Before
    public void setUp() throws Exception {
        // WallpaperUtils sets dataDir, which the mask paths below are built from.
        new WallpaperUtils(RuntimeEnvironment.getApplication());
        SetScreenTest.ownPhoto("p1.jpg");
        setScreen = SetScreenTest.open();
    }

    private DrawGlitterActivity openDraw() {
        setScreen.findViewById(R.id.ivDraw).performClick();
        drawRequest = shadowOf(setScreen).getNextStartedActivityForResult();
        // Request code 102 is how the settings screen recognises the drawing result.
        assertEquals(102, drawRequest.requestCode);
        return Robolectric.buildActivity(DrawGlitterActivity.class, drawRequest.intent).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state; both times are 0,
        // since only the positions matter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger put down and dragged in rows over most of the view. */
    private static void paintAll(GlitterView view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 60);
        // The loops cover rows y = 60 to 400 in steps of 20 and x = 10 to 290 in steps of 20: 18
        // rows of 15 moves, 270 moves in all.
        for (int y = 60; y < 420; y += 20) {
            for (int x = 10; x < 310; x += 20) touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, MotionEvent.ACTION_UP, 300, 400);
    }

    /** Painted pixels along the 120 x 20 band around y = 200 that the eraser passes. */
    private static int paintedInBand(Bitmap bitmap) {
        // The band is x 100 to 219 by y 190 to 209, 2400 pixels in all. A pixel counts as painted
        // when its top (alpha) byte is non-zero.
        int count = 0;
        for (int y = 190; y < 210; y++) {
            for (int x = 100; x < 220; x++) if (bitmap.getPixel(x, y) >>> 24 != 0) count++;
        }
        return count;
    }

    private static void click(View view) {
        // The screen drops taps that come within 500 ms of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialog(int button) {
        // Presses one of the latest dialog's buttons, going through click so that the tap guard is
        // also cleared.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** Taps Done and waits until the screen has saved the mask and finished with RESULT_OK. */
    private static void saveDrawing(DrawGlitterActivity draw) throws InterruptedException {
        click(draw.findViewById(R.id.ivDone));
        // The loop waits at most 100 × 20 ms, about 2 s, idling the looper so that the finish
        // posted after saving can run.
        for (int i = 0; i < 100 && !draw.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
    }

    @Test
    public void paintEraseBarsAndSaveMask() throws Exception {
        DrawGlitterActivity draw = openDraw();
        Bitmap photo = ((BitmapDrawable) ((ImageView) draw.findViewById(R.id.ivBg)).getDrawable()).getBitmap();
        // The photo on the drawing screen is decoded 180 pixels wide.
        assertEquals(180, photo.getWidth());
        GlitterView view = draw.findViewById(R.id.glitterView);
        // With nothing drawn, Done and Reset only show toasts and change nothing.
        click(draw.findViewById(R.id.ivDone));
        assertEquals("Draw to add glitter effect", ShadowToast.getTextOfLatestToast());
        click(draw.findViewById(R.id.ivReset));
        assertEquals("No more reset", ShadowToast.getTextOfLatestToast());

        ((SeekBar) draw.findViewById(R.id.sbDensity)).setProgress(100);
        // Density runs opposite to brush size: progress 100 gives 15 and progress 0 gives 65, the
        // widest brush, which then paints the view.
        assertEquals(15, view.brushSize);
        ((SeekBar) draw.findViewById(R.id.sbDensity)).setProgress(0);
        assertEquals(65, view.brushSize);
        paintAll(view);
        assertTrue(paintedInBand(view.bitmap) > 0);

        // This switches the view to erasing, so the next stroke clears paint.
        click(draw.findViewById(R.id.ivErase));
        ((SeekBar) draw.findViewById(R.id.sbSize)).setProgress(100);
        // Size progress 100 gives an eraser size of 60.
        assertEquals(60, view.eraserSize);
        ImageView zoom = draw.findViewById(R.id.imgZoom);
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // The zoom image shows only while a finger is down and hides again on release.
        assertEquals(View.VISIBLE, zoom.getVisibility());
        touch(view, MotionEvent.ACTION_MOVE, 160, 200);
        touch(view, MotionEvent.ACTION_MOVE, 220, 200);
        assertNotNull(zoom.getDrawable());
        touch(view, MotionEvent.ACTION_UP, 220, 200);
        assertEquals(View.GONE, zoom.getVisibility());
        // The erase stroke runs along y = 200 from x 100 to 220, and it leaves no painted pixel in
        // the band.
        assertEquals(0, paintedInBand(view.bitmap));

        saveDrawing(draw);
        // The mask keeps the photo's file name under Mask, but the decoded bounds show PNG data.
        File mask = new File(WallpaperUtils.dataDir, "Mask/p1.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mask.getAbsolutePath(), options);
        assertEquals("image/png", options.outMimeType);
        // Saving also sets the renderer's static mask path to the new file.
        assertEquals(mask.getAbsolutePath(), GlitterWallpaperRenderer.currentMaskPath);

        assertEquals(View.VISIBLE, setScreen.findViewById(R.id.llDensity).getVisibility());
        shadowOf(setScreen).receiveResult(drawRequest.intent, Activity.RESULT_OK, null);
        // When RESULT_OK comes back, the settings screen hides its density row.
        assertEquals(View.GONE, setScreen.findViewById(R.id.llDensity).getVisibility());

        GlitterView reopened = openDraw().findViewById(R.id.glitterView);
        // Opening the screen again loads the saved mask: the bitmap is not blank, and the erased
        // band is still empty.
        assertFalse(WallpaperUtils.isBlank(reopened.bitmap));
        assertEquals(0, paintedInBand(reopened.bitmap));
    }

    @Test
    public void strokeAtDefaultDensityGivesThePreviewMaskPoints() throws Exception {
        DrawGlitterActivity draw = openDraw();
        GlitterView view = draw.findViewById(R.id.glitterView);
        touch(view, MotionEvent.ACTION_DOWN, 40, 80);
        // Thirty moves step 8 right and 10 down, from (48, 90) to (280, 380), forming one diagonal
        // stroke.
        for (int step = 1; step <= 30; step++) touch(view, MotionEvent.ACTION_MOVE, 40 + 8 * step, 80 + 10 * step);
        touch(view, MotionEvent.ACTION_UP, 280, 380);
        saveDrawing(draw);
        shadowOf(setScreen).receiveResult(drawRequest.intent, Activity.RESULT_OK, null);

        GlitterWallpaperRenderer renderer = setScreen.wallpaperPreview.renderer;
        // The renderer is driven by hand with null GL arguments and a 320 × 470 surface. One frame
        // is drawn, which has to turn the saved mask into points.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.onDrawFrame(null);
        assertEquals(new File(WallpaperUtils.dataDir, "Mask/p1.jpg").getAbsolutePath(), GlitterWallpaperRenderer.currentMaskPath);
        assertFalse(renderer.maskPoints.isEmpty());
    }

    @Test
    public void resetAndBackAskBeforeDroppingADrawing() {
        DrawGlitterActivity draw = openDraw();
        GlitterView view = draw.findViewById(R.id.glitterView);
        paintAll(view);
        // Reset with paint present asks first: the bitmap stays painted until the positive button
        // is pressed.
        click(draw.findViewById(R.id.ivReset));
        assertFalse(WallpaperUtils.isBlank(view.bitmap));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(WallpaperUtils.isBlank(view.bitmap));

        paintAll(view);
        click(draw.findViewById(R.id.ivBack));
        // The negative button on the Back prompt keeps the screen open; the positive one leaves
        // it.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(draw.isFinishing());
        click(draw.findViewById(R.id.ivBack));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(draw.isFinishing());
        // Leaving without Done never saves a mask file.
        assertFalse(new File(WallpaperUtils.dataDir, "Mask/p1.jpg").exists());
    }
}
