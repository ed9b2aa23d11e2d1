/*
 * Checks the My wallpapers screen end to end: its grid of saved photos, newest first, opening one
 * on the set screen, creating one from the empty screen through gallery, crop and glitter choice,
 * select mode, and deletion. It reuses OwnPhotoTest's helpers for started screens, task waiting,
 * striped images and the real MediaStore bitmap shadow. Each test writes photos straight into the
 * app's MyWallpaper folder, reaches the screen through the main screen's button with open(), and
 * reads state from views and from the activity's wallpaperPaths and selectedFlags lists.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static com.sollerio.shiningglitterlivewallpaper.OwnPhotoTest.STORAGE;
import static com.sollerio.shiningglitterlivewallpaper.OwnPhotoTest.screen;
import static com.sollerio.shiningglitterlivewallpaper.OwnPhotoTest.started;
import static com.sollerio.shiningglitterlivewallpaper.OwnPhotoTest.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.stream.Collectors;

/** The My wallpapers screen, opened from the main screen: list, open, create, select, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OwnPhotoTest.RealMediaBitmap.class)
public class MyWallpapersTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder the screen lists; photo() writes test pictures directly into it.
     */
    File dir = new File(app.getFilesDir(), "MyWallpaper");
    /**
     * Opened on the same application as the screen, so rows saved here are the rows the delete
     * test later reads back.
     */
    GlitterDatabase database = new GlitterDatabase(app);

    @Before
    public void reset() {
        // Static hand-off slots between screens are cleared so a bitmap or path from an earlier
        // test cannot leak into this one.
        CropActivity.currentBitmap = null;
        GlitterWallpaperRenderer.currentImagePath = null;
        // The folder must exist before photo() writes into it.
        dir.mkdirs();
    }

    @Test
    public void listsNewestFirstAndTapOpensSetScreen() throws Exception {
        // Modified times 1000, 3000 and 2000 give the newest-first order b, c, a, unlike both name
        // and write order.
        photo("a.jpg", 1000);
        photo("b.jpg", 3000);
        photo("c.jpg", 2000);
        MyWallpaperActivity my = open();
        assertEquals("[b.jpg, c.jpg, a.jpg]", names(my));
        assertEquals(View.GONE, my.findViewById(R.id.llEmpty).getVisibility());
        // Tapping cell 0 opens the set screen and puts that file's absolute path into the
        // renderer's static slot.
        cell(my, 0, R.id.iv2).performClick();
        assertEquals(GlitterSetWallpaperActivity.class.getName(), screen(started(my)));
        assertEquals(new File(dir, "b.jpg").getAbsolutePath(), GlitterWallpaperRenderer.currentImagePath);
    }

    @Test
    public void emptyScreenCreatesAPhotoThroughGalleryCropAndGlitter() throws Exception {
        MyWallpaperActivity my = open();
        assertEquals(View.VISIBLE, my.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.ivCreateWallpaper).getVisibility());

        // On this screen the create popup opens from ivCreateWallpaper, then follows the main
        // screen's flow: permission request 101, then the picker.
        OwnPhotoTest.popupButton(my, R.id.ivCreateWallpaper, R.id.ivGallery);
        assertEquals(101, shadowOf(my).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is given to the shadow before the result is reported, so a later permission
        // check by the screen also passes.
        my.onRequestPermissionsResult(101, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult pick = started(my);
        File picked = OwnPhotoTest.stripes(800, 600, new File(app.getCacheDir(), "picked.jpg"));
        // Results go back through the shadow with the original intents, so their request codes
        // match what the screen asked for.
        shadowOf(my).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForTask();

        IntentForResult crop = started(my);
        // The crop screen is built from the started intent and Done pressed, leaving its cut-out
        // in CropActivity.currentBitmap; its result is then handed to My wallpapers by hand.
        Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get().findViewById(R.id.ivDone).performClick();
        shadowOf(my).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitForTask();
        IntentForResult select = started(my);
        OwnPhotoTest.chooseGlitter(select.intent, 0);
        shadowOf(my).receiveResult(select.intent, Activity.RESULT_OK, null);
        waitForTask();

        // The new photo's name comes from the glitter screen's iNm extra, and it is the only entry
        // in the list.
        assertEquals("[" + select.intent.getStringExtra("iNm") + "]", names(my));
        assertEquals(View.GONE, my.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(GlitterSetWallpaperActivity.class.getName(), screen(started(my)));
        assertEquals(my.wallpaperPaths.get(0), GlitterWallpaperRenderer.currentImagePath);
    }

    @Test
    public void selectModeTogglesChecksAndBackOnlyLeavesIt() throws Exception {
        photo("a.jpg", 1000);
        photo("b.jpg", 2000);
        MyWallpaperActivity my = open();
        // ivSl enters select mode, which shows the check mark iv4 on each cell.
        my.findViewById(R.id.ivSl).performClick();
        assertEquals(View.VISIBLE, cell(my, 0, R.id.iv4).getVisibility());
        // Delete with nothing chosen only shows a toast.
        my.findViewById(R.id.ivDel).performClick();
        assertEquals("Please select a wallpaper", ShadowToast.getTextOfLatestToast());

        cell(my, 1, R.id.iv2).performClick();
        // selectedFlags follows list order: b is newer, so a sits at position 1.
        assertEquals("[false, true]", my.selectedFlags.toString());
        assertEquals(View.VISIBLE, my.findViewById(R.id.ivDel).getVisibility());
        cell(my, 1, R.id.iv2).performClick();
        assertEquals("[false, false]", my.selectedFlags.toString());
        // ivSl2 selects every photo, and a second press clears them all.
        my.findViewById(R.id.ivSl2).performClick();
        assertEquals("[true, true]", my.selectedFlags.toString());
        my.findViewById(R.id.ivSl2).performClick();
        assertEquals("[false, false]", my.selectedFlags.toString());

        // The first back only leaves select mode, hiding the bar llSl and the check marks; the
        // second back finishes the screen.
        my.onBackPressed();
        assertFalse(my.isFinishing());
        assertEquals(View.GONE, my.findViewById(R.id.llSl).getVisibility());
        assertEquals(View.GONE, cell(my, 0, R.id.iv4).getVisibility());
        my.onBackPressed();
        assertTrue(my.isFinishing());
    }

    @Test
    public void deleteRemovesFilesMasksRowsButKeepsTheActiveWallpapersPhoto() throws Exception {
        // Times put the list in the order c, b, a, so positions 1 and 2 chosen below are b and a.
        File a = photo("a.jpg", 1000), b = photo("b.jpg", 2000);
        photo("c.jpg", 3000);
        File maskA = mask("a.jpg"), maskB = mask("b.jpg");
        // b gets a glitter name and values so the test can check that they follow its copy.
        database.saveGlitter("b.jpg", "glitter/b");
        database.saveGlitterValues("b.jpg", 5, 6, 7, 8, 0);
        long bSize = b.length();
        MyWallpaperActivity my = open();
        // Registered before deleting, so the screen's MediaStore calls reach MediaScan.
        Robolectric.setupContentProvider(OwnPhotoTest.MediaScan.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // The app's own live wallpaper is made active with b as its background, which makes b the
        // active wallpaper's photo.
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, GlitterWallpaperService.class));
        WallpaperUtils.setBackgroundImage(b.getAbsolutePath());

        my.findViewById(R.id.ivSl).performClick();
        cell(my, 1, R.id.iv2).performClick();
        cell(my, 2, R.id.iv2).performClick();
        my.findViewById(R.id.ivDel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming runs the delete; the idle lets posted work finish before the checks.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("[c.jpg]", names(my));
        assertEquals(View.GONE, my.findViewById(R.id.llSl).getVisibility());
        // Both chosen photos and their masks are gone, and each glitter name reads back as an
        // empty string.
        assertFalse(a.exists() || maskA.exists() || b.exists() || maskB.exists());
        assertEquals("", database.getGlitterName("a.jpg") + database.getGlitterName("b.jpg"));
        assertNull(database.getGlitterValues("b.jpg"));

        // The active photo survives as a copy named MyPhotoRemove.png with b's byte length, its
        // mask, glitter name and values (the third saved value, 7, reads back as density) and
        // parallax 0; the background path moves to it, yet it is not listed.
        File kept = new File(dir, "MyPhotoRemove.png");
        assertEquals(bSize, kept.length());
        assertTrue(new File(app.getFilesDir(), "Mask/MyPhotoRemove.png").exists());
        assertEquals("glitter/b", database.getGlitterName("MyPhotoRemove.png"));
        assertEquals(Integer.valueOf(7), database.getGlitterValues("MyPhotoRemove.png").get("density"));
        assertEquals(0, database.getParallax("MyPhotoRemove.png"));
        assertEquals(kept.getAbsolutePath(), WallpaperUtils.getBackgroundImage());
    }

    /** Opens My wallpapers with the main screen's button. */
    MyWallpaperActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMy).performClick();
        // My wallpapers is built from the intent the button started, so it gets whatever extras
        // the main screen sends.
        return Robolectric.buildActivity(MyWallpaperActivity.class, started(main).intent).setup().get();
    }

    /** A view of the grid cell at position, after the grid has been laid out again. */
    static View cell(MyWallpaperActivity my, int position, int id) {
        // Idling first lets the grid lay out again; otherwise findViewHolderForAdapterPosition can
        // return null and the call fails.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = my.findViewById(R.id.rcMyWallpaper);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String names(MyWallpaperActivity my) {
        // File names in list order, printed like "[b.jpg, c.jpg]".
        return my.wallpaperPaths.stream().map(path -> new File(path).getName()).collect(Collectors.toList()).toString();
    }

    File photo(String name, long modified) throws Exception {
        // 90x160 stripes, saved as JPEG because every name used here ends in .jpg.
        File file = OwnPhotoTest.stripes(90, 160, new File(dir, name));
        // setLastModified must succeed, or the newest-first checks would rest on whatever times
        // the files happened to get.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    File mask(String name) throws Exception {
        // The Mask folder sits beside MyWallpaper under the files dir and is made before writing
        // into it.
        new File(app.getFilesDir(), "Mask").mkdirs();
        return OwnPhotoTest.stripes(90, 160, new File(app.getFilesDir(), "Mask/" + name));
    }
}
