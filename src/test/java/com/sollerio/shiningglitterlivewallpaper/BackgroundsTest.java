/*
 * Covers the wallpaper button on the main screen through to the background grid and the settings
 * screen of each cell. The first tap shows a "Please wait" dialog while Data.zip is extracted into
 * WallpaperUtils.dataDir, and then the grid lists the bg folder's files sorted by name. A later
 * tap opens the grid without extracting again. A wrong zip password ends in a toast and no grid.
 * Taps on cells open their settings screens, which write seek-bar values to shared preferences and
 * the renderer's static fields. Extraction finishes off the main looper, so waitFor polls the
 * looper under a deadline instead of idling once.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollerio.shiningglitterlivewallpaper.common.AssetUnzipTask;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Issue 3: the Wallpaper button extracts Data.zip once, the grid lists it, a cell opens its settings. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {

    @Before
    public void setUp() {
        // The renderer's fields are static and keep their values between tests in the same JVM, so
        // each test starts from an empty path and no pending reload.
        GlitterWallpaperRenderer.currentImagePath = "";
        GlitterWallpaperRenderer.reloadRequested = false;
    }

    @Test
    public void wallpaperButtonExtractsOnceAndOpensSortedGrid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a fresh install this starts the extraction and shows the progress dialog before
        // anything else.
        main.findViewById(R.id.ivWallpaper).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        assertEquals("Please wait", shadowOf((ProgressDialog) wait).getMessage().toString());

        // openGrid waits, because the grid only starts once extraction has finished.
        GlitterBgActivity grid = openGrid(main);
        // The dialog is dismissed once extraction has finished.
        assertFalse(wait.isShowing());
        for (String dir : new String[]{"bg", "bg_mask", "flare", "glitter"}) {
            assertTrue(dir, new File(WallpaperUtils.dataDir, dir).isDirectory());
        }
        // isSaveData is the flag that lets later taps skip extraction.
        assertTrue(WallpaperUtils.isSaveData());
        String bg = WallpaperUtils.dataDir + "/bg/";
        // Paths are absolute and in name order, bg_1 to bg_3.
        assertEquals(Arrays.asList(bg + "bg_1.png", bg + "bg_2.png", bg + "bg_3.png"), grid.imagePaths);
        assertEquals(3, grid.recyclerView.getAdapter().getItemCount());
        // All three cells are attached as views, so each can be tapped through its view holder
        // later.
        assertEquals(3, grid.recyclerView.getChildCount());

        // Second tap in a new main screen: the grid opens at once, nothing is extracted again,
        // and a background added since then is listed in its sorted place.
        assertTrue(deleteTree(new File(WallpaperUtils.dataDir, "glitter")));
        // A copy named bg_0 sorts first. Together with the deleted glitter folder, this shows both
        // that the grid rescans the folder and that nothing is extracted again.
        Files.copy(Paths.get(bg + "bg_3.png"), Paths.get(bg + "bg_0.png"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.ivWallpaper).performClick();
        // The grid intent is already there right after the click, with no waiting, because no
        // extraction runs this time.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(GlitterBgActivity.class.getName(), next.getComponent().getClassName());
        GlitterBgActivity grid2 = Robolectric.buildActivity(GlitterBgActivity.class, next).setup().get();
        idle();
        // If extraction had run again, the glitter folder would be back.
        assertFalse(new File(WallpaperUtils.dataDir, "glitter").exists());
        // The new file appears first, giving four paths in name order.
        assertEquals(Arrays.asList(bg + "bg_0.png", bg + "bg_1.png", bg + "bg_2.png", bg + "bg_3.png"), grid2.imagePaths);
    }

    @Test
    public void unreadableZipGivesToastAndNoGrid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] completed = {false};
        // The wrong password makes the task fail; the callback, which would set completed, must
        // not run.
        new AssetUnzipTask(main, "Data.zip", "not-the-password", () -> completed[0] = true).execute();
        // The failure arrives from off the main looper, so the test polls until a toast exists.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to load data, please try again", ShadowToast.getTextOfLatestToast());
        // On failure there is no callback, the dialog is closed, the saved-data flag stays false
        // and no activity starts.
        assertFalse(completed[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(WallpaperUtils.isSaveData());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backgroundCellOpensItsSettingsAndWritesGlobalValues() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivWallpaper).performClick();
        GlitterBgActivity grid = openGrid(main);

        // The first cell maps to bg_1 and sets the renderer's static image path.
        GlitterSetWallpaperActivity masked = openCell(grid, 0);
        assertEquals(WallpaperUtils.dataDir + "/bg/bg_1.png", GlitterWallpaperRenderer.currentImagePath);
        assertEquals(View.GONE, masked.findViewById(R.id.ivDraw).getVisibility());
        assertEquals(View.GONE, masked.findViewById(R.id.ivChange).getVisibility());
        assertEquals(View.GONE, masked.findViewById(R.id.llDensity).getVisibility());
        // Labels do not show raw progress: speed progress 35 reads "50%", while size 50 and
        // density 18 read the same as their progress.
        assertBar(masked, R.id.sbSpeed, R.id.tvSpeed, 35, "50%");
        assertBar(masked, R.id.sbSize, R.id.tvSize, 50, "50%");
        assertBar(masked, R.id.sbDensity, R.id.tvDensity, 18, "18%");

        // SetScreenTest.release drags the speed bar to 65 and lets go; only then is the value
        // saved.
        SetScreenTest.release(masked.findViewById(R.id.sbSpeed), 65);
        idle();
        // The preference stores 15 for progress 65, so the stored value is not the bar position,
        // and the label changes to "92%".
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("glitter_speed", 0));
        assertEquals("92%", ((TextView) masked.findViewById(R.id.tvSpeed)).getText().toString());

        // The main looper advances 2 s before the second tap, so timed work posted by the first
        // screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second cell maps to bg_2 and shows the density row that the first cell's screen hid.
        GlitterSetWallpaperActivity plain = openCell(grid, 1);
        assertEquals(WallpaperUtils.dataDir + "/bg/bg_2.png", GlitterWallpaperRenderer.currentImagePath);
        assertEquals(View.VISIBLE, plain.findViewById(R.id.llDensity).getVisibility());
        // The speed saved from the first screen carries over: progress 65, shown as "92%".
        assertBar(plain, R.id.sbSpeed, R.id.tvSpeed, 65, "92%");
    }

    private static GlitterBgActivity openGrid(MainActivity main) {
        // Extraction posts the grid start later, so this polls until an activity intent is queued.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GlitterBgActivity.class.getName(), next.getComponent().getClassName());
        GlitterBgActivity grid = Robolectric.buildActivity(GlitterBgActivity.class, next).setup().get();
        // Idling lets the adapter bind and lay out its cells.
        idle();
        return grid;
    }

    private static GlitterSetWallpaperActivity openCell(GlitterBgActivity grid, int position) {
        // The result is null for a position that has not been laid out, hence the not-null check
        // before tapping.
        RecyclerView.ViewHolder holder = grid.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        // The tap goes to the iv2 image inside the cell, which is what opens the settings screen.
        holder.itemView.findViewById(R.id.iv2).performClick();
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(GlitterSetWallpaperActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GlitterSetWallpaperActivity.class, next).setup().get();
    }

    private static void assertBar(GlitterSetWallpaperActivity a, int bar, int label, int progress, String text) {
        assertEquals(progress, ((SeekBar) a.findViewById(bar)).getProgress());
        assertEquals(text, ((TextView) a.findViewById(label)).getText().toString());
    }

    /**
     * Children are deleted before their folder, because File.delete fails on a folder that is not
     * empty. listFiles returns null for a plain file, which ends the recursion.
     */
    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Only the top-level result is returned, so any child that fails to delete shows up as a
        // failed folder delete.
        return file.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 20 s, idling the main looper and then sleeping 20 ms each round so that
     * other threads can finish and post back. It fails with "timed out" once the deadline has
     * passed.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
