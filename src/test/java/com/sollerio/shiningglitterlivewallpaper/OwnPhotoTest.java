/*
 * Drives the own-photo flow from the main screen: the storage permission and its denial dialogs,
 * picking or shooting a photo, the crop screen's resize, flip, rotate and frame dragging, and the
 * glitter choice that saves the photo and opens the set screen. Real bitmaps are needed, so the
 * class runs with native graphics and a shadow that lets MediaStore decode images, while MediaScan
 * answers the camera's media scan. After each background task waitForTask polls the main looper
 * until the wait dialog closes, and started() skips permission prompts to find the next screen.
 * stripes() draws the red, green and blue pictures whose colours locate crops and flips.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.crop.CropView;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeMap;

/**
 * Own photo from the main screen: gallery (with the permission), camera, crop, glitter choice and
 * save. Robolectric's screen is 320 x 470.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OwnPhotoTest.RealMediaBitmap.class)
public class OwnPhotoTest {
    /** Robolectric answers MediaStore's getBitmap with a blank 100x100; this runs Android's own. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaBitmap {
        /**
         * The Direct reflector call runs the framework's own getBitmap rather than this shadow, so
         * there is no recursion; it opens the Uri through the resolver and decodes it.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            return reflector(Media.class).getBitmap(resolver, uri);
        }

        /**
         * Reflector view of the framework's static method: Static marks it static, and Direct
         * bypasses any shadow.
         */
        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static @Direct Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    /**
     * One storage permission guards both the gallery and the camera paths.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Left and right stripe colours; their positions after a crop, flip or rotate show what the
     * screen did.
     */
    static final int RED = Color.RED, BLUE = Color.BLUE;
    Application app = RuntimeEnvironment.getApplication();

    /**
     * The system's media provider as far as these screens need it: Android scans a file Uri given
     * to a camera as EXTRA_OUTPUT and hands on the content Uri the scan answers; the app's private
     * files are never indexed, so deleting their rows matches none (Robolectric's fake throws).
     */
    public static class MediaScan extends ContentProvider {
        /**
         * Static so a test can read the path after the app's call; each call overwrites it.
         */
        static String scanned;
        /**
         * Records the argument and answers with the same content Uri under EXTRA_STREAM, whatever
         * method was named.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        public boolean onCreate() { return true; }
        /**
         * No queries, types or inserts, and zero rows changed by delete or update.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void reset() {
        CropActivity.currentBitmap = null;
        GlitterWallpaperRenderer.currentImagePath = null;
    }

    @Test
    public void galleryAsksPermissionRejectsNoImageAndOpensCropFilled() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the gallery first asks for storage permission with request code 101.
        popupButton(main, R.id.ivCreate, R.id.ivGallery);
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        // With a rationale allowed, a denial shows Permission Denied with RE-TRY, and RE-TRY makes
        // a new permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        main.onRequestPermissionsResult(101, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Denied", ((TextView) retry.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("RE-TRY", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Object asked = shadowOf(main).getLastRequestedPermission();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        // With no rationale allowed, the dialog offers SETTINGS instead, and nothing is started
        // until that button is used.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        main.onRequestPermissionsResult(101, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SETTINGS", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(started(main));

        shadowOf(app).grantPermissions(STORAGE);
        // Once granted, the picker starts as ACTION_PICK under the same request code 101.
        main.onRequestPermissionsResult(101, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult pick = started(main);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(101, pick.requestCode);

        // A text file returned as the pick does not decode: the screen toasts, leaves
        // currentBitmap null and opens no crop.
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "no image".getBytes());
        main.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        waitForTask();
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        assertNull(started(main));
        assertNull(CropActivity.currentBitmap);

        // An 800x600 PNG reaches the crop screen at full size under request code 103.
        File photo = stripes(800, 600, new File(app.getCacheDir(), "picked.png"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitForTask();
        IntentForResult crop = started(main);
        assertEquals(CropActivity.class.getName(), screen(crop));
        assertEquals(103, crop.requestCode);
        assertEquals("800x600", size(CropActivity.currentBitmap));

        Robolectric.buildActivity(CropActivity.class, crop.intent).setup();
        // The crop screen scales the picture to the 470-pixel screen height: 800 x 470 / 600 =
        // 626.67, kept as 627 by 470.
        assertEquals("627x470", size(CropActivity.currentBitmap));
    }

    @Test
    public void cameraPhotoOpensCropAndIsDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(STORAGE);
        // MediaScan must be in place before the camera starts, since starting it scans the output
        // file.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        popupButton(main, R.id.ivCreate, R.id.ivCamera);
        IntentForResult camera = started(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to photo.jpg on external storage, and that path is what the app hands
        // to the media scan.
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        assertEquals(photo.getAbsolutePath(), MediaScan.scanned);

        // The test writes the file itself, as the camera would, and returns no data intent, since
        // the app reads the file it named.
        stripes(600, 800, photo);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = started(main);
        assertEquals(CropActivity.class.getName(), screen(crop));
        assertEquals(103, crop.requestCode);
        assertEquals("600x800", size(CropActivity.currentBitmap));
        // The 600x800 photo is loaded as it is for cropping, and the camera file is deleted
        // afterwards.
        assertFalse(photo.exists());
    }

    @Test
    public void cropRotatesFlipsAndDoneKeepsTheFrameAtScreenSize() {
        // 1280x940 is halved to 640x470 to fit the screen height.
        CropActivity.currentBitmap = stripes(1280, 940);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        assertEquals("640x470", size(CropActivity.currentBitmap));

        // Flip mirrors left to right: blue now at x 5, red at x 635, both at mid height.
        crop.findViewById(R.id.ivFlip).performClick();
        assertEquals(BLUE, CropActivity.currentBitmap.getPixel(5, 235));
        assertEquals(RED, CropActivity.currentBitmap.getPixel(635, 235));
        // Rotate swaps the sides to 470x640 and blue, the left edge after the flip, moves to the
        // top, as a clockwise quarter turn does.
        crop.findViewById(R.id.ivRotate).performClick();
        assertEquals("470x640", size(CropActivity.currentBitmap));
        assertEquals(BLUE, CropActivity.currentBitmap.getPixel(235, 5));

        crop.findViewById(R.id.ivDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        Bitmap result = CropActivity.currentBitmap;
        // Done keeps a frame the size of the screen, 320x470, with blue at the top and red at the
        // bottom along x 160.
        assertEquals("320x470", size(result));
        assertEquals(BLUE, result.getPixel(160, 5));
        assertEquals(RED, result.getPixel(160, 465));
    }

    @Test
    public void movingAndResizingTheFrameChangesTheKeptPixels() {
        CropActivity.currentBitmap = stripes(1280, 940);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CropView view = crop.findViewById(R.id.cropView);
        // The 640x470 bitmap is drawn fitted and centred; scale, left and top turn bitmap pixels
        // into view coordinates.
        float scale = Math.min(view.getWidth() / 640f, view.getHeight() / 470f);
        float left = (view.getWidth() - 640 * scale) / 2, top = (view.getHeight() - 470 * scale) / 2;
        // Dragging from the centre by -1000 pushes the frame against the bitmap's left edge, since
        // it cannot leave the bitmap.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, -1000, 0);
        // The frame now spans bitmap x 0..320; its bottom right corner is dragged to 160, 235.
        drag(view, left + 320 * scale, top + 470 * scale, -160 * scale, -235 * scale);

        // The frame now covers bitmap x 0..160 and y 0..235, inside the red stripe (x 0..199), yet
        // Done still returns 320x470 with red in both corners, so the kept region is scaled up.
        crop.findViewById(R.id.ivDone).performClick();
        Bitmap result = CropActivity.currentBitmap;
        assertEquals("320x470", size(result));
        assertEquals(RED, result.getPixel(5, 5));
        assertEquals(RED, result.getPixel(315, 465));
    }

    @Test
    public void afterCropGlitterIsChosenThenPhotoSavedAndSetScreenOpens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bitmap is set as if the crop screen had just returned, then its result code 103 is
        // sent.
        CropActivity.currentBitmap = stripes(320, 470);
        main.onActivityResult(103, Activity.RESULT_OK, null);
        waitForTask();
        IntentForResult select = started(main);
        assertEquals(104, select.requestCode);
        String name = select.intent.getStringExtra("iNm");
        // The save task opens the glitter screen under code 104, passing a name such as
        // MyPhoto-<digits>.jpg as iNm.
        assertTrue(name, name.matches("MyPhoto-\\d+\\.jpg"));

        // Cell 1 stores glitter/glitter_2.png under the data dir as this photo's glitter.
        String glitter = chooseGlitter(select.intent, 1);
        assertEquals(new File(WallpaperUtils.dataDir, "glitter/glitter_2.png").getAbsolutePath(), glitter);

        // The glitter result starts the save: a 320x470 JPEG under the given name in MyWallpaper,
        // then the set screen with isFromHome true.
        main.onActivityResult(104, Activity.RESULT_OK, null);
        waitForTask();
        File saved = new File(WallpaperUtils.dataDir, "MyWallpaper/" + name);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with options fills outMimeType, which shows the file is JPEG whatever its
        // extension.
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        assertEquals("320x470", size(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options)));
        assertEquals("image/jpeg", options.outMimeType);
        IntentForResult set = started(main);
        assertTrue(set.intent.getBooleanExtra("isFromHome", false));
        assertEquals(saved.getAbsolutePath(), GlitterWallpaperRenderer.currentImagePath);

        GlitterSetWallpaperActivity setScreen = Robolectric.buildActivity(GlitterSetWallpaperActivity.class, set.intent).setup().get();
        assertEquals(View.VISIBLE, setScreen.findViewById(R.id.ivDraw).getVisibility());
        assertEquals(View.VISIBLE, setScreen.findViewById(R.id.ivChange).getVisibility());
        // A TreeMap sorts the keys so the printed default values are stable.
        assertEquals("{density=0, densityProgress=18, isParallax=1, size=0, speed=-15}",
                new TreeMap<>(new GlitterDatabase(app).getGlitterValues(name)).toString());
        // Back from a photo just made opens My wallpapers.
        setScreen.findViewById(R.id.ivBack).performClick();
        assertEquals(MyWallpaperActivity.class.getName(), screen(started(setScreen)));
    }

    /** On the glitter screen opened by the intent: back does nothing, then the cell and Done. */
    static String chooseGlitter(Intent intent, int cell) {
        // The idle lets the grid lay out before its view holders are looked up.
        SelectGlitterActivity select = Robolectric.buildActivity(SelectGlitterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, select.findViewById(R.id.ivBack).getVisibility());
        // Back is hidden and ignored, so the only way out is Done.
        select.onBackPressed();
        assertFalse(select.isFinishing());
        RecyclerView grid = select.findViewById(R.id.rcGlitter);
        // Exactly three glitters are offered.
        assertEquals(3, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(cell).itemView.findViewById(R.id.ivTap).performClick();
        select.findViewById(R.id.ivDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(select.isFinishing());
        // Returns the glitter name the screen saved under the intent's iNm.
        return new GlitterDatabase(select).getGlitterName(intent.getStringExtra("iNm"));
    }

    /**
     * Down, move and up share one down time, at t, t+50 and t+100; only the down must be consumed.
     */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The next activity started for a result, past the system's permission prompts. */
    static IntentForResult started(Activity activity) {
        // Permission requests are recorded as started-for-result intents with
        // ACTION_REQUEST_PERMISSIONS, so they are skipped; null means nothing else was started.
        IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        return next;
    }

    /**
     * Needs an explicit intent; one with no component fails here.
     */
    static String screen(IntentForResult started) {
        return started.intent.getComponent().getClassName();
    }

    /**
     * Opens the popup, presses the chosen button and requires the popup to be gone afterwards.
     */
    static void popupButton(Activity activity, int opener, int button) {
        activity.findViewById(opener).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(button).performClick();
        assertFalse(popup.isShowing());
    }

    /** Waits until the task's "Please wait" dialog, the latest one shown, is dismissed. */
    static void waitForTask() throws InterruptedException {
        // Polls every 20 ms for up to 20 s of wall time, since the task's worker runs for real
        // while main-thread work only runs when idled; each pass may run the code that dismisses
        // the dialog.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!ShadowDialog.getLatestDialog().isShowing()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }


    /**
     * Width and height as "WxH", for readable comparisons.
     */
    static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** A picture in three upright stripes: red, green, blue, saved as PNG (or JPEG for .jpg). */
    static File stripes(int width, int height, File file) throws Exception {
        // Quality 100; names ending in .jpg get JPEG and anything else PNG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes(width, height).compress(file.getName().endsWith(".jpg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Bitmap stripes(int width, int height) {
        // Red fills everything, then each clip narrows the drawing to the right part. For width
        // 640: red 0..199, green 200..439, blue 440..639.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(RED);
        canvas.clipRect(width * 5 / 16, 0, width, height);
        canvas.drawColor(Color.GREEN);
        canvas.clipRect(width * 11 / 16, 0, width, height);
        canvas.drawColor(BLUE);
        return bitmap;
    }
}
