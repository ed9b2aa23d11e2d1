/*
 * Runs the real wallpaper service engine and the settings screen's preview renderer under
 * Robolectric, with the tests playing the GL thread by calling the renderer callbacks themselves.
 * GLUtils.texImage2D is shadowed to keep every uploaded bitmap, so tests can tell which
 * background, glitter and flare images were loaded. The Connection stub binds the service the way
 * the system does, which creates the engine and its renderer. Tests check where mask files are
 * read from and how masks turn into sparkle points. They also check particle counts, parallax,
 * tilt angles from accelerometer events, and how visibility or activity pause and resume registers
 * the sensor and pauses the renderer.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import com.sollerio.shiningglitterlivewallpaper.GlitterSetWallpaperActivity;
import com.sollerio.shiningglitterlivewallpaper.R;
import com.sollerio.shiningglitterlivewallpaper.SetScreenTest;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.model.PointSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Native graphics gives real pixels for the sameAs and getPixel checks; the Config line installs
 * the texture-capturing shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveWallpaperTest.TextureUploads.class)
public class LiveWallpaperTest {

    /** Keeps a copy of every bitmap handed to GL as a texture. */
    @Implements(GLUtils.class)
    public static class TextureUploads {
        /**
         * Shared by all tests and cleared in setUp, so the counts in each test cover only its own
         * uploads.
         */
        static final List<Bitmap> uploaded = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Copying to ARGB_8888 gives every kept bitmap one config, so that sameAs in uploadsOf
            // compares it with default-decoded bitmaps, which are ARGB_8888 too.
            uploaded.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    /** Stands in for the system's side of the wallpaper binding. */
    private static class Connection extends IWallpaperConnection.Stub {
        /**
         * Set when the service attaches its engine; startEngine reads the wrapped Engine out of
         * it.
         */
        IWallpaperEngine engine;
        @Override public void attachEngine(IWallpaperEngine engine, int displayId) { this.engine = engine; }
        /**
         * The other callbacks do nothing, as the tests need only the attached engine.
         */
        @Override public void engineShown(IWallpaperEngine engine) { }
        @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
        @Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
        @Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
    }

    private Application app;
    private ShadowSensorManager sensors;
    /**
     * Added to the shadow SensorManager in setUp, so the renderers find an accelerometer to listen
     * to and tilt() can feed it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new WallpaperUtils(app);
        TextureUploads.uploaded.clear();
        // These renderer fields are static and outlive a test, so style, reload flag and texture
        // path are reset before each one.
        GlitterWallpaperRenderer.currentStyle = WallpaperMode.CUSTOM;
        GlitterWallpaperRenderer.reloadRequested = false;
        SparkleWallpaperRenderer.texturePath = "";
        SparkleWallpaperRenderer.currentStyle = WallpaperMode.CUSTOM;
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    /** A drawn mask: top half opaque white, bottom half empty. */
    private static void topHalfMask(String fileName) throws Exception {
        // Same 180 x 320 size as the photo; rows 0 to 159 are white and the rest stays
        // transparent, so sparkle points should only lie in the upper half (y below about 0.5).
        Bitmap mask = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 180; x++) mask.setPixel(x, y, Color.WHITE);
        saveMask(mask, fileName);
    }

    /** Saves a mask where the drawing screen does, under the photo's file name. */
    private static void saveMask(Bitmap mask, String fileName) throws Exception {
        // The file name matches the photo's, giving dataDir/Mask/p1.jpg, the mask path the
        // renderers are expected to report.
        File file = new File(WallpaperUtils.dataDir, "Mask/" + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A tall own photo (180 x 480, red) with its drawn mask: white below row 320 and a block of red
     * star marks in rows 200 to 239. Filling a 180 x 320 surface shows their lower 320 rows.
     */
    private static String tallPhotoWithMask() throws Exception {
        String photo = SetScreenTest.ownPhoto("tall.jpg");
        // ownPhoto wrote a 180 x 320 file and made it current; the same path is overwritten here
        // with a taller 180 x 480 image.
        Bitmap bitmap = Bitmap.createBitmap(180, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Bitmap mask = Bitmap.createBitmap(180, 480, Bitmap.Config.ARGB_8888);
        // White from row 320 down: of the lower 320 rows shown (160 to 479), white starts at row
        // 160 of the surface, that is halfway.
        for (int y = 320; y < 480; y++) for (int x = 0; x < 180; x++) mask.setPixel(x, y, Color.WHITE);
        // A 60 x 40 block of red marks at x 60 to 119, rows 200 to 239.
        for (int y = 200; y < 240; y++) for (int x = 60; x < 120; x++) mask.setPixel(x, y, Color.RED);
        saveMask(mask, "tall.jpg");
        return photo;
    }

    /** The white area shows in the lower half of the surface, as the bottom-aligned photo places it. */
    private static void assertWhiteInLowerHalf(List<PointSource> points) {
        // y runs from 0 at the top to 1 at the bottom, so the smallest y found is where the white
        // starts; about 0.5 is expected, as traced in tallPhotoWithMask.
        float top = 1;
        for (PointSource point : points) top = Math.min(top, point.getY());
        assertTrue(top > 0.45f && top < 0.55f);
    }

    /** Star marks are added once each: no point is listed twice, and there are some. */
    private static void assertEachOnce(List<PointSource> points) {
        Set<String> distinct = new HashSet<>();
        // Points are keyed by their coordinates, so a point listed twice shrinks the set below the
        // list's size.
        for (PointSource point : points) distinct.add(point.getX() + "," + point.getY());
        assertTrue(points.size() > 0);
        assertEquals(points.size(), distinct.size());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so the named field must
        // be declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int particles(Object renderer, String layer) throws Exception {
        // Reads the particle count of the named GlitterParticles layer field, which the tests
        // compare with point counts or expected totals.
        return ((GlitterParticles) field(renderer, layer)).particleCount;
    }

    /** As the GL thread starts: surface made, sized, first frame. */
    private static void startSurface(GLSurfaceView.Renderer renderer) {
        renderer.onSurfaceCreated(null, null);
        // 180 x 320 matches the size passed when the engine is attached and the size of the masks
        // drawn here.
        renderer.onSurfaceChanged(null, 180, 320);
        renderer.onDrawFrame(null);
    }

    private static int uploadsLike(String path) {
        // Counts uploads equal in pixels to the image decoded from that file.
        return uploadsOf(BitmapFactory.decodeFile(path));
    }

    private static int uploadsOf(Bitmap expected) {
        int count = 0;
        for (Bitmap bitmap : TextureUploads.uploaded) if (bitmap.sameAs(expected)) count++;
        return count;
    }

    /** The background is composed at 720x1280 from the red photo. */
    private static boolean uploadedRedBackground() {
        // The composed background is 720 x 1280, and its centre pixel (360, 640) must be strongly
        // red; the red and green thresholds leave room for JPEG error.
        for (Bitmap b : TextureUploads.uploaded) {
            if (b.getHeight() == 1280 && Color.red(b.getPixel(360, 640)) > 200 && Color.green(b.getPixel(360, 640)) < 60) return true;
        }
        return false;
    }

    /**
     * Binds and attaches the service as the system does; the framework calls onCreateEngine and
     * onCreate(holder). Its display state here is unknown, so it never reports the engine visible:
     * the tests call onVisibilityChanged as it would.
     */
    private GlitterWallpaperService.GlitterEngine startEngine() throws Exception {
        // onBind with the wallpaper service interface returns the binder the system would use;
        // attach passes a 180 x 320 TYPE_WALLPAPER window that is not a preview.
        GlitterWallpaperService service = Robolectric.buildService(GlitterWallpaperService.class).create().get();
        Connection connection = new Connection();
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 180, 320,
                        new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Engine creation is posted to the main looper, so it runs only when the looper idles;
        // before that the connection has no engine.
        shadowOf(Looper.getMainLooper()).idle();
        // The attached IWallpaperEngine wraps the service's Engine in its mEngine field, which
        // reflection reads out.
        GlitterWallpaperService.GlitterEngine engine = (GlitterWallpaperService.GlitterEngine) field(connection.engine, "mEngine");
        assertFalse(engine.isPreview());
        return engine;
    }

    private void tilt(float x, float y) {
        // Each event carries x and y as given, with z at 9.8, the size of gravity.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 9.8f}).build());
    }

    @Test
    public void engineShowsOwnPhotoWithItsMaskGlitterAndParallaxAndFollowsTilt() throws Exception {
        SetScreenTest.extractData();
        String photo = SetScreenTest.ownPhoto("p1.jpg");
        topHalfMask("p1.jpg");
        GlitterDatabase db = new GlitterDatabase(app);
        db.saveGlitterValues("p1.jpg", -15, 0, 0, 18, 0);
        db.saveGlitter("p1.jpg", WallpaperUtils.dataDir + "/glitter/glitter_2.png");
        WallpaperUtils.setStyle(WallpaperMode.CUSTOM.name());
        WallpaperUtils.setBackgroundImage(photo);

        GlitterWallpaperService.GlitterEngine engine = startEngine();
        SparkleWallpaperRenderer renderer = engine.renderer;
        // The engine is not yet reported visible, so no listener is registered.
        assertFalse(sensors.hasListener(renderer));
        engine.onVisibilityChanged(true);
        assertTrue(sensors.hasListener(renderer));
        assertFalse((Boolean) field(renderer, "paused"));

        startSurface(renderer);
        assertEquals(WallpaperUtils.dataDir + "/Mask/p1.jpg", SparkleWallpaperRenderer.maskPath);
        assertTrue(uploadedRedBackground());
        // Both glitter layers, the particles and the flares, wear the chosen glitter.
        assertEquals(2, uploadsLike(WallpaperUtils.dataDir + "/glitter/glitter_2.png"));
        assertTrue(renderer.sparklePoints.size() > 1000);
        // Every point comes from the white top half of the mask, so y stays below about 0.5.
        for (PointSource point : renderer.sparklePoints) assertTrue(point.getY() < 0.51f);
        // One glitter particle per sparkle point.
        assertEquals(renderer.sparklePoints.size(), particles(renderer, "glitterLayer"));
        assertFalse((Boolean) field(renderer, "parallaxEnabled"));

        // The first reading sets the resting pose; -10 along x after it gives a roll of 3.6.
        tilt(0, 0);
        tilt(-10, 0);
        renderer.onDrawFrame(null);
        assertEquals(3.6f, renderer.rollAngle, 0.01f);
        // Huge readings show the limit: roll reaches 75 and pitch -75, and no further.
        tilt(-1000, 1000);
        renderer.onDrawFrame(null);
        assertEquals(75f, renderer.rollAngle, 0f);
        assertEquals(-75f, renderer.pitchAngle, 0f);

        engine.onVisibilityChanged(false);
        assertFalse(sensors.hasListener(renderer));
        assertTrue((Boolean) field(renderer, "paused"));
        engine.onVisibilityChanged(true);
        assertTrue(sensors.hasListener(renderer));
    }

    @Test
    public void engineShowsBundledBackgroundWithItsMaskOrFlare() throws Exception {
        SetScreenTest.extractData();
        WallpaperUtils.setStyle(WallpaperMode.CUSTOM.name());
        WallpaperUtils.setBackgroundImage(WallpaperUtils.dataDir + "/bg/bg_1.png");
        SparkleWallpaperRenderer renderer = startEngine().renderer;
        startSurface(renderer);
        assertEquals(WallpaperUtils.dataDir + "/bg_mask/bg_1.png", SparkleWallpaperRenderer.maskPath);
        assertFalse(renderer.sparklePoints.isEmpty());
        assertEquals(renderer.sparklePoints.size(), particles(renderer, "glitterLayer"));
        assertTrue((Boolean) field(renderer, "parallaxEnabled"));

        TextureUploads.uploaded.clear();
        WallpaperUtils.setBackgroundImage(WallpaperUtils.dataDir + "/bg/bg_2.png");
        SparkleWallpaperRenderer.reloadPending = true;
        renderer.onDrawFrame(null);
        assertEquals("", SparkleWallpaperRenderer.maskPath);
        assertEquals(2, uploadsLike(WallpaperUtils.dataDir + "/flare/bg_2.png"));
    }

    @Test
    public void previewLoadsPhotoAndMaskRebuildsOnSettingChangeAndFollowsScreen() throws Exception {
        SetScreenTest.ownPhoto("p1.jpg");
        ActivityController<GlitterSetWallpaperActivity> screen = Robolectric.buildActivity(GlitterSetWallpaperActivity.class).setup();
        GlitterWallpaperRenderer renderer = ((WallpaperPreview) screen.get().findViewById(R.id.wallpaperPreview)).renderer;
        startSurface(renderer);
        assertTrue(uploadedRedBackground());
        assertEquals("", GlitterWallpaperRenderer.currentMaskPath);
        assertEquals(300, particles(renderer, "particleLayer"));

        SetScreenTest.release(screen.get().findViewById(R.id.sbDensity), 100);
        renderer.onDrawFrame(null);
        assertEquals(1300, particles(renderer, "particleLayer"));

        topHalfMask("p1.jpg");
        GlitterWallpaperRenderer.reloadRequested = true;
        renderer.onDrawFrame(null);
        assertEquals(WallpaperUtils.dataDir + "/Mask/p1.jpg", GlitterWallpaperRenderer.currentMaskPath);
        assertTrue(renderer.maskPoints.size() > 1000);
        assertEquals(renderer.maskPoints.size(), particles(renderer, "particleLayer"));

        assertTrue(sensors.hasListener(renderer));
        screen.pause();
        assertTrue(renderer.paused);
        assertFalse(sensors.hasListener(renderer));
        screen.resume();
        assertFalse(renderer.paused);
        assertTrue(sensors.hasListener(renderer));
    }

    @Test
    public void previewOfBundledBackgroundFollowsGlobalSettingsBeforeAnyWallpaperIsSet() throws Exception {
        SetScreenTest.extractData();
        GlitterWallpaperRenderer.currentImagePath = WallpaperUtils.dataDir + "/bg/bg_2.png";
        GlitterSetWallpaperActivity activity = SetScreenTest.open();
        GlitterWallpaperRenderer renderer = ((WallpaperPreview) activity.findViewById(R.id.wallpaperPreview)).renderer;
        startSurface(renderer);
        SetScreenTest.release(activity.findViewById(R.id.sbDensity), 100);
        renderer.onDrawFrame(null);
        assertEquals(1300, particles(renderer, "particleLayer"));
        assertEquals(WallpaperMode.CUSTOM, GlitterWallpaperRenderer.currentStyle);
    }

    @Test
    public void maskPointsLieUnderTheBottomAlignedPhotoAndEachStarMarkCountsOnce() throws Exception {
        String photo = tallPhotoWithMask();
        WallpaperUtils.setStyle(WallpaperMode.CUSTOM.name());
        WallpaperUtils.setBackgroundImage(photo);
        SparkleWallpaperRenderer engine = startEngine().renderer;
        startSurface(engine);
        assertEquals(WallpaperUtils.dataDir + "/Mask/tall.jpg", SparkleWallpaperRenderer.maskPath);
        assertWhiteInLowerHalf(engine.sparklePoints);
        assertEachOnce(engine.starPoints);

        GlitterWallpaperRenderer preview = ((WallpaperPreview) SetScreenTest.open().findViewById(R.id.wallpaperPreview)).renderer;
        startSurface(preview);
        assertEquals(WallpaperUtils.dataDir + "/Mask/tall.jpg", GlitterWallpaperRenderer.currentMaskPath);
        assertWhiteInLowerHalf(preview.maskPoints);
        assertEachOnce(preview.redPoints);
    }

    @Test
    public void firstTiltReadingIsTheRestingPoseInPortraitAndLandscape() throws Exception {
        SetScreenTest.extractData();
        WallpaperUtils.setStyle(WallpaperMode.CUSTOM.name());
        WallpaperUtils.setBackgroundImage(WallpaperUtils.dataDir + "/bg/bg_2.png");
        GlitterWallpaperService.GlitterEngine engine = startEngine();
        SparkleWallpaperRenderer renderer = engine.renderer;
        engine.onVisibilityChanged(true);
        startSurface(renderer);
        tilt(3, 2);
        renderer.onDrawFrame(null);
        assertEquals(0f, renderer.rollAngle, 0.01f);
        assertEquals(0f, renderer.pitchAngle, 0.01f);

        // Turned on its side: gravity now lies along the device's x axis.
        RuntimeEnvironment.setQualifiers("+land");
        renderer.onSurfaceChanged(null, 320, 180);
        tilt(9.8f, 0);
        renderer.onDrawFrame(null);
        assertEquals(0f, renderer.rollAngle, 0.01f);
        assertEquals(0f, renderer.pitchAngle, 0.01f);
    }

    @Test
    public void missingPhotoAndUndecodableGlitterFallBackToBundledImages() throws Exception {
        // Both the photo and the glitter fail: the photo is deleted after the screen has opened,
        // and the glitter file holds text, not image data.
        String photo = SetScreenTest.ownPhoto("gone.jpg");
        File glitter = new File(WallpaperUtils.dataDir, "glitter/broken.png");
        glitter.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(glitter)) {
            out.write("not an image".getBytes());
        }
        new GlitterDatabase(app).saveGlitter("gone.jpg", glitter.getAbsolutePath());
        WallpaperUtils.setStyle(WallpaperMode.CUSTOM.name());
        WallpaperUtils.setBackgroundImage(photo);
        GlitterSetWallpaperActivity screen = SetScreenTest.open();
        assertTrue(new File(photo).delete());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling the resource bitmaps keep their stored pixel size, so sameAs can
        // match them with what the renderers upload.
        options.inScaled = false;
        Bitmap defaultBackground = BitmapFactory.decodeResource(app.getResources(), R.drawable.default_bg, options);
        Bitmap flare = BitmapFactory.decodeResource(app.getResources(), R.drawable.flare1x, options);

        // The engine uploads the default background once and the flare image once in place of the
        // glitter.
        startSurface(startEngine().renderer);
        assertEquals(1, uploadsOf(defaultBackground));
        assertEquals(1, uploadsOf(flare));

        // The preview renderer makes the same fallback, bringing each count to two.
        startSurface(((WallpaperPreview) screen.findViewById(R.id.wallpaperPreview)).renderer);
        assertEquals(2, uploadsOf(defaultBackground));
        assertEquals(2, uploadsOf(flare));
    }
}
