/*
 * Robolectric tests that drive the wallpaper settings screen through its views and check where
 * each setting ends up. Settings for an own photo go into that photo's GlitterDatabase row, and
 * settings for a bundled background go into the default shared preferences; static flags on
 * GlitterWallpaperRenderer are checked alongside both. Each test first picks the current image
 * through a static path, then opens the screen and clicks or releases views. It then reads back
 * the database, the preferences, the view state or the activities the screen started. The public
 * static helpers (ownPhoto, extractData, open, release) are reused by the other test classes.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Native graphics mode makes Bitmap compression, decoding and pixel reads real, which the saved
 * JPEG and the 90 x 160 GIF frame checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetScreenTest {
    private Application app;

    @Before
    public void setUp() {
        // Every test works against this one application object, so database rows and preferences
        // written by the screen are read back through it.
        app = RuntimeEnvironment.getApplication();
        // The new WallpaperUtils is discarded; the tests only use its static members, such as
        // dataDir and the setting getters, after this call.
        new WallpaperUtils(app);
        // The flag is static and outlives a test, so it is cleared here; the assertTrue checks on
        // it then prove that the tested action set it.
        GlitterWallpaperRenderer.reloadRequested = false;
    }

    /** An own photo as the crop screen saves it (a red JPEG in MyWallpaper), made current. */
    public static String ownPhoto(String name) throws Exception {
        // The photo goes under dataDir/MyWallpaper, and the database row is keyed by the bare file
        // name (for example "p1.jpg").
        File file = new File(WallpaperUtils.dataDir, "MyWallpaper/" + name);
        file.getParentFile().mkdirs();
        // At 180 x 320 the photo has the same aspect as the surfaces the other tests size.
        Bitmap bitmap = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Setting currentImagePath makes this photo the one the next opened settings screen edits.
        return GlitterWallpaperRenderer.currentImagePath = file.getAbsolutePath();
    }

    /**
     * Unpacks the bundled asset archive into dataDir, giving the bg, bg_mask, glitter and flare
     * folders that tests with bundled images point at; it must run before those paths are used.
     */
    public static void extractData() throws Exception {
        new net.lingala.zip4j.ZipFile("src/main/assets/Data.zip", "zbdfdcdluyeae0663xg0u".toCharArray())
                .extractAll(WallpaperUtils.dataDir);
    }

    /**
     * setup() takes the activity through create, start and resume. Each call builds a fresh
     * instance, so a second open() shows what the screen reads back from storage.
     */
    public static GlitterSetWallpaperActivity open() {
        return Robolectric.buildActivity(GlitterSetWallpaperActivity.class).setup().get();
    }

    /** Moves a bar and lets go of it, as the SeekBar reports the end of a drag. */
    public static void release(SeekBar bar, int progress) throws Exception {
        // setProgress alone only reports a progress change; the screen stores values when a drag
        // ends, so the listener's onStopTrackingTouch is also called.
        bar.setProgress(progress);
        // SeekBar keeps its listener in this private field and offers no getter, so reflection is
        // used to reach it.
        Field field = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        field.setAccessible(true);
        ((SeekBar.OnSeekBarChangeListener) field.get(bar)).onStopTrackingTouch(bar);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int progress(Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    private static int icon(Activity a, int id) {
        // The Robolectric shadow records the resource id the drawable was created from, so the
        // icon can be compared with R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric, so delayed tasks only run when its clock is
        // advanced by this many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ownPhotoBarsStoreInItsRowAndReopenShowsThem() throws Exception {
        ownPhoto("p1.jpg");
        GlitterSetWallpaperActivity a = open();
        // The stored values differ from the bar positions: speed 70 and size 65 are stored as 20
        // and 15, which is 50 less, and density 50 is stored as 20 while densityProgress keeps the
        // raw 50.
        release(a.findViewById(R.id.sbSpeed), 70);
        release(a.findViewById(R.id.sbSize), 65);
        release(a.findViewById(R.id.sbDensity), 50);

        HashMap<String, Integer> row = new GlitterDatabase(app).getGlitterValues("p1.jpg");
        assertEquals(20, (int) row.get("speed"));
        assertEquals(15, (int) row.get("size"));
        assertEquals(20, (int) row.get("density"));
        assertEquals(50, (int) row.get("densityProgress"));
        // The labels are not the stored numbers either: speed at progress 70 reads 100%, while
        // size and density show their bar positions.
        assertEquals("100%", text(a, R.id.tvSpeed));
        assertEquals("65%", text(a, R.id.tvSize));
        assertEquals("50%", text(a, R.id.tvDensity));
        assertTrue(GlitterWallpaperRenderer.reloadRequested);
        // Values for an own photo must not leak into the global preference key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("glitter_speed"));

        // Reopening restores the raw bar positions from the row, for example speed 70 and not the
        // stored 20.
        GlitterSetWallpaperActivity again = open();
        assertEquals(70, progress(again, R.id.sbSpeed));
        assertEquals(65, progress(again, R.id.sbSize));
        assertEquals(50, progress(again, R.id.sbDensity));
    }

    @Test
    public void bundledBackgroundBarsAndParallaxAreGlobal() throws Exception {
        extractData();
        GlitterWallpaperRenderer.currentImagePath = WallpaperUtils.dataDir + "/bg/bg_2.png";
        GlitterSetWallpaperActivity a = open();
        release(a.findViewById(R.id.sbSpeed), 0);
        release(a.findViewById(R.id.sbSize), 100);
        release(a.findViewById(R.id.sbDensity), 100);

        assertEquals(-50, WallpaperUtils.getGlitterSpeed());
        assertEquals(50, WallpaperUtils.getGlitterSize());
        assertEquals(100, WallpaperUtils.getGlitterDensityProgress());
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(app).getInt("glitter_density", 0));
        assertNull(new GlitterDatabase(app).getGlitterValues("bg_2.png"));
        // A fresh screen for the same background shows the global speed position again.
        assertEquals(0, progress(open(), R.id.sbSpeed));
        a.findViewById(R.id.ivParallax).performClick();
        assertFalse(WallpaperUtils.isParallaxEnabled());
        assertEquals(R.drawable.parallaxoff, icon(a, R.id.ivParallax));
    }

    @Test
    public void parallaxSettingsAndPreviewButtons() throws Exception {
        ownPhoto("p1.jpg");
        GlitterSetWallpaperActivity a = open();
        GlitterDatabase db = new GlitterDatabase(app);
        a.findViewById(R.id.ivParallax).performClick();
        assertEquals(0, db.getParallax("p1.jpg"));
        assertEquals(R.drawable.parallaxoff, icon(a, R.id.ivParallax));
        a.findViewById(R.id.ivParallax).performClick();
        assertEquals(1, db.getParallax("p1.jpg"));
        assertEquals(R.drawable.parallaxon, icon(a, R.id.ivParallax));

        a.findViewById(R.id.ivSetting).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSetting).getVisibility());
        assertEquals(R.drawable.setting_press, icon(a, R.id.ivSetting));
        a.findViewById(R.id.ivSetting).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.llSetting).getVisibility());
        assertEquals(R.drawable.setting_normal, icon(a, R.id.ivSetting));

        a.findViewById(R.id.llPreview).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rl1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvSet).getVisibility());
        a.findViewById(R.id.llPreview).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvSet).getVisibility());
        assertTrue(WallpaperUtils.isParallaxEnabled());
    }

    private static View cell(RecyclerView grid, int position) {
        // Idling first lets the RecyclerView's posted layout run; without it
        // findViewHolderForAdapterPosition can return null and this line would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void changeGlitterOpensPickerWithStoredTickAndReloads() throws Exception {
        extractData();
        ownPhoto("p1.jpg");
        GlitterDatabase db = new GlitterDatabase(app);
        db.saveGlitter("p1.jpg", WallpaperUtils.dataDir + "/glitter/glitter_2.png");
        GlitterSetWallpaperActivity a = open();
        a.findViewById(R.id.ivChange).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("isFromChange", false));
        assertEquals("p1.jpg", started.intent.getStringExtra("iNm"));

        // The picker is built from the intent the screen started, so it gets the isFromChange and
        // iNm extras checked above.
        SelectGlitterActivity picker = Robolectric.buildActivity(SelectGlitterActivity.class, started.intent).setup().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ivBack).getVisibility());
        RecyclerView grid = picker.findViewById(R.id.rcGlitter);
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.ivSelect).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 1).findViewById(R.id.ivSelect).getVisibility());
        cell(grid, 2).findViewById(R.id.ivTap).performClick();
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.ivSelect).getVisibility());
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.ivSelect).getVisibility());
        picker.findViewById(R.id.ivDone).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(WallpaperUtils.dataDir + "/glitter/glitter_3.png", db.getGlitterName("p1.jpg"));

        // Passing the picker's result code back to the screen is what sets reloadRequested.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), null);
        assertTrue(GlitterWallpaperRenderer.reloadRequested);
    }

    @Test
    public void shareAsksPermissionThenSendsGifOfTwentyOnePreviewFrames() throws Exception {
        ownPhoto("p1.jpg");
        GlitterSetWallpaperActivity a = open();
        View share = a.findViewById(R.id.ivShare);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        share.performClick();
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        // With the rationale flag set, the denial below leads to the Permission Denied dialog
        // checked next.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        a.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Denied", ((TextView) denied.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("RE-TRY", denied.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(storage);
        a.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        GlitterWallpaperRenderer renderer = a.wallpaperPreview.renderer;
        // 500 ms of looper time lets the screen's delayed step run, which raises
        // screenshotRequested on the preview renderer.
        idle(500);
        assertTrue(renderer.screenshotRequested);

        // The GL thread's part: surface, then a frame every so often; screenshots are taken on it.
        renderer.onSurfaceCreated(null, null);
        // 90 x 160 is the size every captured frame should have, as the GIF checks below confirm.
        renderer.onSurfaceChanged(null, 90, 160);
        int frames = 0;
        Intent chooser = null;
        // Each pass plays one GL frame and then advances the looper by 400 ms. A frame is counted
        // when screenshotRequested is set before it is drawn, and the loop ends when a chooser
        // appears or after 200 passes.
        for (int i = 0; i < 200 && chooser == null; i++) {
            if (renderer.screenshotRequested) frames++;
            renderer.onDrawFrame(null);
            idle(400);
            // Real sleeping starts only once more than 20 frames are counted, giving the work
            // after the last frame wall-clock time before the chooser is looked for.
            Thread.sleep(frames > 20 ? 50 : 0);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
        }
        assertEquals(21, frames);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The GIF is expected at external storage / app name / Wallpaper.gif, and that exact file
        // URI is the shared stream.
        File gif = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/Wallpaper.gif");
        assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // ImageIO reads the file back independently of the app: 21 frames, with the last (index
        // 20) at the 90 x 160 surface size.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        assertEquals(21, reader.getNumImages(true));
        assertEquals(90, reader.getWidth(20));
        assertEquals(160, reader.getHeight(20));

        // A second share with the GIF still present starts the chooser at once, requests no
        // screenshots and leaves the file's timestamp unchanged.
        long written = gif.lastModified();
        share.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(renderer.screenshotRequested);
        assertEquals(written, gif.lastModified());
        // Changing a setting deletes the GIF, since it no longer matches the preview.
        release(a.findViewById(R.id.sbSize), 10);
        assertFalse(gif.exists());
        // An empty file is put back so that the next check shows a result for request code 102
        // also deletes it.
        new FileOutputStream(gif).close();
        a.onActivityResult(102, Activity.RESULT_OK, null);
        assertFalse(gif.exists());
    }
}
