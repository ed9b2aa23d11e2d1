/*
 * Renders an OpenGL ES 2.0 live-wallpaper scene: a background image sprite plus glow and glitter
 * particle layers, shifted by device tilt for a parallax effect. Preference changes and surface
 * resizes only set flags (styleChanged, previewStyleChanged, layersDirty and the static
 * reloadPending). onDrawFrame consumes those flags on the GL thread by calling applyStyle, which
 * decodes the background and an optional mask, turns mask pixels into point lists through
 * collectPoints and builds the layers. Accelerometer readings pass through handleSensor into
 * clamped tiltX and tiltY, which each frame become translations of the background and layer
 * matrices. The static fields are shared by every renderer instance, so a preview renderer and a
 * live renderer see the same style, paths and reload flag.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.sollerio.shiningglitterlivewallpaper.MainActivity;
import com.sollerio.shiningglitterlivewallpaper.R;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.model.PointSource;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.sensor.BaseSensorListener;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.sensor.GyroscopeListener;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.sensor.SensorState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Serves at once as the GLSurfaceView renderer, the preference listener and the accelerometer
 * listener. The constructor registers it for preference changes, and onResume and onPause register
 * and unregister it for sensor events.
 */
public class SparkleWallpaperRenderer implements GLSurfaceView.Renderer,
        SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Per-file settings store. applyStyle and the parallax preference read a wallpaper's parallax
     * flag from it, and a stored value of 1 enables parallax.
     */
    private GlitterDatabase settings;
    /**
     * Style applied on the next reload. It is static, so any renderer's preference handler that
     * writes it changes what every instance loads.
     */
    public static WallpaperMode currentStyle = WallpaperMode.CUSTOM;
    /**
     * Background image path. An empty string makes applyStyle use
     * WallpaperUtils.getDefaultWallpaperPath().
     */
    public static String texturePath = "";
    /**
     * Absolute path of the mask found for the current background, or empty. applyStyle clears it
     * before each lookup so a previous theme's mask is not carried over.
     */
    public static String maskPath = "";
    /**
     * Set by onSurfaceChanged and consumed at the end of onDrawFrame. Because it is static, the
     * first renderer to draw after it is set clears it.
     */
    public static boolean reloadPending = false;
    /**
     * Width over height of the loaded background. updateProjection picks its orthographic bounds
     * from this value.
     */
    float aspectRatio;
    float screenAspect;
    /**
     * Set from the preference callback and cleared by onDrawFrame, which then reloads the style on
     * the GL thread.
     */
    private boolean styleChanged;
    private boolean previewStyleChanged;
    /**
     * Normalised 0..1 point lists that collectPoints fills from mask pixels. resetPointLists
     * clears and reuses these same list objects rather than replacing them.
     */
    ArrayList<PointSource> sparklePoints;
    ArrayList<PointSource> starPoints;
    ArrayList<PointSource> glowPoints;
    ArrayList<PointSource> glitterPoints;
    private GlitterParticles glitterLayer;
    private FlareSystem glowLayer;
    private SparkleSystem sparkleLayer;
    private GlitterSprites starLayer;
    private Bitmap backgroundBitmap;
    private Bitmap maskBitmap;
    private ThemeLoadedListener readyCallback;
    /**
     * The constructor fixes this to false, so the accelerometer path in onResume, onPause and
     * onDrawFrame is the one taken.
     */
    private final boolean useRotationSensor;
    private final SharedPreferences prefs;
    private SensorManager sensorManager;
    private final Context context;
    /**
     * True for the preview renderer. It draws even while paused, follows the key_style_p_enum
     * style and, on non-large screens, widens the projection by 0.075.
     */
    private final boolean previewMode;
    private boolean paused;
    float zoomOffset;
    /**
     * updateProjection stores projection × view here. onDrawFrame then multiplies in tiltMatrix
     * for the background, and drawLayers uses whatever the array holds after that.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] tiltMatrix = new float[16];
    private final float[] sensorAngles = new float[4];
    private int surfaceWidth;
    private int surfaceHeight;
    private long frameTimestamp;
    /**
     * Accelerometer tilt relative to the calibration baseline, scaled by 12 and clamped to
     * -75..75.
     */
    private float tiltX;
    private float tiltY;
    float depthFactor;
    float baseTiltX;
    float baseTiltY;
    /**
     * Only index 0, the background sprite, is used here.
     */
    private GlSprite[] sprites = new GlSprite[10];
    private BaseSensorListener sensorSource = null;
    private SensorState orientation = new SensorState();
    float rollAngle;
    float pitchAngle;
    private boolean parallaxEnabled;
    private boolean screenshotPending;
    private boolean saveToPrivate;
    private boolean screenshotInProgress;
    private WallpaperMode surfaceStyle;
    /**
     * Cleared by onSurfaceChanged so that the next accelerometer reading becomes the new rest
     * position.
     */
    private boolean sensorCalibrated;
    private boolean layersDirty;

    String currentFilePath = "";

    /**
     * Draws the glow layer and then the glitter layer with the current modelMatrix. With
     * useRotationSensor false, the matrix is not rebuilt here, so both layers inherit the
     * background's tilt translation and scale set in onDrawFrame. Each layer receives pitch,
     * rollAngle without sway, depth, and the roll argument, which onDrawFrame passes as roll plus
     * swayAngle.
     */
    private void drawLayers(float pitch, float secondary, float depth, float roll, int flags) {

        if (this.useRotationSensor) {
            Matrix.multiplyMM(this.modelMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
            Matrix.setIdentityM(this.tiltMatrix, 0);
            // Rotation-sensor path: the angles are divided by 850, so a 42.5 degree roll moves the
            // layers 0.05 units.
            if (this.parallaxEnabled) {
                Matrix.translateM(this.tiltMatrix, 0, this.rollAngle / 850.0F, -pitch / 850.0F, 0.0F);
            }

            // A copy is needed because Matrix.multiplyMM leaves the result undefined when the
            // result array overlaps an input.
            float[] model = this.modelMatrix.clone();
            Matrix.multiplyMM(this.modelMatrix, 0, model, 0, this.tiltMatrix, 0);
        }

        if (this.glowLayer != null) {
            this.glowLayer.draw(this.modelMatrix, pitch, this.rollAngle, depth, roll, 0.0F);
        }

        if (this.glitterLayer != null) {
            this.glitterLayer.draw(this.modelMatrix, pitch, this.rollAngle, depth, roll, 0.0F);
        }

    }

    private void reset() {
    }

    /**
     * Decodes only the dimensions of texturePath, since inJustDecodeBounds fills the options
     * without allocating pixels. Any I/O or decode error is swallowed.
     */
    private void readImageBounds() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(texturePath)) {
                BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Scans the mask pixel by pixel and sorts exactly white pixels (and, in manual mode, exactly
     * red ones) into the point-list fields, normalising coordinates by width and height. For a
     * 197x350 mask, pixel (98,175) becomes about (0.497, 0.5). It clears every list first,
     * recycles the bitmap when done, and returns sparklePoints; the other lists are reachable only
     * through the fields. A null bitmap returns a new empty list and leaves the fields untouched.
     */
    private ArrayList<PointSource> collectPoints(Context ctx, Bitmap bitmap) {
        PointSource lastPoint = new PointSource(0.0F, 0.0F);
        ArrayList<PointSource> targetList = new ArrayList<>();

        if (bitmap == null) {

            return new ArrayList<>();
        }

        this.resetPointLists();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Random random = new Random();

        // resetPointLists has already placed one origin point in glowPoints, so after this line
        // the list starts with the origin twice.
        this.glowPoints.add(new PointSource(0.0F, 0.0F));

        // The index runs row by row: px = index % width and py = index / width. Index 500 in a
        // 197-wide mask is therefore pixel (106, 2).
        for(int index = 0; index < pixelCount; ++index) {
            int color = pixels[index];
            int px = index % width;
            int py = index / width;
            ArrayList<PointSource> pointList;
            PointSource point;
            if (this.autoDetect) {
                // Auto mode draws a fresh step from 4 to 19 for each pixel, so sampling follows no
                // fixed grid. A white pixel is kept when both coordinates are multiples of that
                // step. For example, (8,12) with step 4 qualifies and goes to sparklePoints
                // because both coordinates are also multiples of 4, while (6,12) with step 6 goes
                // to glitterPoints.
                int step = random.nextInt(16) + 4;
                if (color == Color.WHITE && px % step == 0 && py % step == 0) {
                    float x = (float)px / width;
                    float y = (float)py / height;
                    if (px % 4 == 0 && py % 4 == 0) {
                        pointList = this.sparklePoints;
                    } else {
                        pointList = this.glitterPoints;
                    }
                    pointList.add(new PointSource(x, y));
                }

                if (color == Color.WHITE) {
                    // The marker grid is five times coarser, from 20 to 95 px. Steps 6, 12 and 18
                    // send the point to starPoints, and any other step sends it to glowPoints.
                    int wideStep = step * 5;
                    if (px % wideStep == 0 && py % wideStep == 0) {
                        if (step % 6 == 0) {
                            targetList = this.starPoints;
                        } else {
                            targetList = this.glowPoints;
                        }
                        lastPoint = new PointSource((float)px / width, (float)py / height);
                    }
                }
            } else {
                // Manual mode keeps every white pixel: even-even coordinates feed glitterPoints
                // and any other white pixel feeds sparklePoints. Color.WHITE and Color.RED are
                // fully opaque values, so only exact matches count, and anti-aliased or
                // translucent edge pixels are skipped.
                if (color == Color.WHITE) {
                    float x = (float)px / width;
                    float y = (float)py / height;
                    if (px % 2 == 0 && py % 2 == 0) {
                        pointList = this.glitterPoints;
                        point = new PointSource(x, y);
                    } else {
                        pointList = this.sparklePoints;
                        point = new PointSource(x, y);
                    }

                    pointList.add(point);
                }

                // Red marks star positions, and each red pixel yields its own point.
                if (color == Color.RED) {
                    targetList = this.starPoints;
                    lastPoint = new PointSource((float)px / width, (float)py / height);
                }
            }

            // Each marker point is appended once, to the target list chosen with it.
            if (lastPoint != null) {
                targetList.add(lastPoint);
            }
            // Resetting here means a point is added only in the iteration that chose it.
            lastPoint = null;
        }

        try {
            // The caller's bitmap is recycled here, so its pixels must not be read after this
            // call.
            bitmap.recycle();
        } catch (Exception ignored) {

        }

        return this.sparklePoints;
    }

    /**
     * Recreates the layers from the current point lists; it runs only when onDrawFrame sees
     * layersDirty. In auto-detect mode the glitter layer's fourth argument depends on two flags:
     * 0.89 or 0.69 with texture detection, 0.69 or 0.49 without, taking the higher value when
     * invert is set. sparkleLayer and starLayer both take starPoints and glowLayer takes
     * glitterPoints, while the manual branch uses the constructors that take no point list.
     */
    private void rebuildLayers() {
        if (this.autoDetect) {
            GlitterParticles layer;
            if (this.textureAutoDetect) {
                layer = new GlitterParticles(this.context, this.sparklePoints, 4.0F, this.invertAutoDetect ? 0.89F : 0.69F, 8.0F);
            } else {
                layer = new GlitterParticles(this.context, this.sparklePoints, 4.0F, this.invertAutoDetect ? 0.69F : 0.49F, 8.0F);
            }

            this.glitterLayer = layer;
            this.sparkleLayer = new SparkleSystem(this.context, this.starPoints, 2.0F, 0.8F, 6.0F, true);
            this.starLayer = new GlitterSprites(this.context, this.starPoints, 2.0F, 0.1F, 55.0F, true);
            this.glowLayer = new FlareSystem(this.context, this.glitterPoints, 4.0F, 0.89F, 13.0F, 0);
            new GlitterSprites(this.context, this.glowPoints, 2.0F, 0.99F, 50.0F, false);
        } else {
            this.glitterLayer = new GlitterParticles(this.context, 4.0F, 0.89F, 8.0F);
            this.sparkleLayer = new SparkleSystem(this.context, 2.0F, 0.8F, 6.0F, true);
            this.starLayer = new GlitterSprites(this.context, 2.0F, 0.2F, 55.0F, true);
            this.glowLayer = new FlareSystem(this.context, 4.0F, 0.89F, 12.0F);
            new GlitterSprites(this.context, this.glowPoints, 2.0F, 0.99F, 50.0F, false);
        }

        if (!this.skipReset) {
            this.reset();
        }

    }

    /**
     * Loads the theme at the current surface size, and does nothing while width or height is still
     * 0. For CUSTOM it decodes the background, looks up a mask, rebuilds the glitter and glow
     * layers and sets aspectRatio. Other styles take aspectRatio from the sprite already in slot
     * 0, if there is one. readyCallback fires at the end of every call that passes the size check.
     */
    private void applyStyle(WallpaperMode style) {
        if (this.surfaceWidth != 0 && this.surfaceHeight != 0) {

            currentStyle = style;
            if (style == WallpaperMode.CUSTOM) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                this.backgroundBitmap = null;
                this.maskBitmap = null;
                // Chooses decode downsampling from the heap limit in MB. 128 or more decodes at
                // full size, 96..127 at half width and height (inSampleSize 2), and below 96 at a
                // quarter. For example, 112 MB gives 2 and 64 MB gives 4.
                long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1048576L;
                int sampleSize;
                if (maxMemoryMb >= 128L) {
                    sampleSize = 1;
                } else if (maxMemoryMb >= 128L || maxMemoryMb < 96L) {
                    sampleSize = 4;
                } else {
                    sampleSize = 2;
                }

                options.inSampleSize = sampleSize;
                String path;
                if (texturePath.isEmpty()) {
                    path = WallpaperUtils.getDefaultWallpaperPath();
                } else {
                    path = texturePath;
                }

                this.currentFilePath = path;
                // Wallpapers stored under dataDir/MyWallpaper carry their own parallax flag in the
                // database. Other images keep the current preference value.
                if((new File(this.currentFilePath)).getParent().equalsIgnoreCase(WallpaperUtils.dataDir + "/MyWallpaper")){
                    this.parallaxEnabled = this.settings.getParallax(WallpaperUtils.getFileName(currentFilePath)) == 1;
                }

                maskPath = "";

                // Mask lookup: user wallpapers use dataDir/Mask/ with the same file name, and
                // other images use dataDir/bg_mask/ with WallpaperUtils.getFileName(path).
                if ((new File(path)).getParent().equalsIgnoreCase(WallpaperUtils.dataDir + "/MyWallpaper")) {
                    File wallpaperFile = new File(path);
                    String name = wallpaperFile.getName();
                    File maskFile = new File(WallpaperUtils.dataDir, "Mask/" + name);
                    if (maskFile.exists()) {
                        maskPath = maskFile.getAbsolutePath();
                    }
                } else {
                    File maskFile = new File(WallpaperUtils.dataDir, "bg_mask/" + WallpaperUtils.getFileName(path));
                    if (maskFile.exists()) {
                        maskPath = maskFile.getAbsolutePath();
                    }
                }
                String currentMaskPath = maskPath;

                try {
                    // The image is drawn into a surface-sized canvas, centred horizontally and
                    // bottom-aligned. If scaling yields 1440x1920 on a 1080x1920 surface, it lands
                    // at x = -180, y = 0, cutting 180 px from each side. The result is then passed
                    // through scaleBitmapToFill at 720x1280.
                    this.backgroundBitmap = Bitmap.createBitmap(this.surfaceWidth, this.surfaceHeight, Bitmap.Config.ARGB_8888);
                    Bitmap scaled = WallpaperUtils.scaleBitmapToFill(BitmapFactory.decodeFile(path, options), this.surfaceWidth, this.surfaceHeight);
                    (new Canvas(this.backgroundBitmap)).drawBitmap(scaled, (this.surfaceWidth - scaled.getWidth()) / 2.0F, this.surfaceHeight - scaled.getHeight(), null);
                    this.backgroundBitmap = WallpaperUtils.scaleBitmapToFill(this.backgroundBitmap, 720, 1280);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing or undecodable image falls back to the bundled default below.
                    this.backgroundBitmap = null;
                }

                // sprites[0] becomes the background. Without a decoded bitmap it uses the bundled
                // default_bg drawable.
                if (this.backgroundBitmap != null) {
                    this.sprites[0] = new GlSprite(this.context, 0, 0.0F, 0.0F, 1.12F, 1.12F, this.backgroundBitmap);
                } else {
                    this.sprites[0] = new GlSprite(this.context, 0, 0.0F, 0.0F, 1.12F, 1.12F, R.drawable.default_bg);
                }

                // With auto-detect on, this call builds no new layers. Outside preview it only
                // reads the bounds of texturePath.
                if (this.autoDetect) {
                    if (!this.previewMode) {
                        this.readImageBounds();
                    }
                } else if ((new File(currentMaskPath)).exists()) {
                    // Mask pixels are turned into points at a fixed 197x350 target size.
                    try {
                        this.maskBitmap = Bitmap.createBitmap(this.surfaceWidth, this.surfaceHeight, Bitmap.Config.ARGB_8888);
                        // The mask is placed as the background above is: centred horizontally and
                        // bottom-aligned. Mask points are normalised against this canvas.
                        Bitmap scaledMask = WallpaperUtils.scaleBitmapToFill(BitmapFactory.decodeFile(currentMaskPath), this.surfaceWidth, this.surfaceHeight);
                        (new Canvas(this.maskBitmap)).drawBitmap(scaledMask, (this.maskBitmap.getWidth() - scaledMask.getWidth()) / 2.0F, this.maskBitmap.getHeight() - scaledMask.getHeight(), null);
                        this.maskBitmap = WallpaperUtils.scaleBitmapToFill(this.maskBitmap, 197, 350);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A failed decode leaves maskBitmap null or blank, so collectPoints finds no
                    // white or red pixels.
                    ArrayList<PointSource> points = this.collectPoints(this.context, this.maskBitmap);
                    this.glitterLayer = new GlitterParticles(this.context, points, 4.0F, 0.89F, 8.0F, path);
                    this.glowLayer = new FlareSystem(this.context, points, 4.0F, 0.89F, 10.0F, 0, path);
                } else {
                    // Without a mask, both layers get a null point list.
                    this.glitterLayer = new GlitterParticles(this.context, null, 4.0F, 0.89F, 8.0F, path);
                    this.glowLayer = new FlareSystem(this.context, null, 4.0F, 0.89F, 12.0F, 300, path);
                }

                if (this.backgroundBitmap != null) {
                    // A 720x1280 background gives 0.5625, which updateProjection places in its
                    // 0.55 band.
                    this.aspectRatio = (float)this.backgroundBitmap.getWidth() / this.backgroundBitmap.getHeight();
                }
            } else {
                this.aspectRatio = 0.0F;
            }

            if (this.aspectRatio == 0.0F && this.sprites[0] != null) {
                this.aspectRatio = this.sprites[0].getAspectRatio();
            }

            new GlitterSprites(this.context, this.glowPoints, 2.0F, 0.99F, 50.0F, false);
            // Listeners are told the theme is ready only after the background and layers are in
            // place.
            if (this.readyCallback != null) {
                this.readyCallback.onThemeLoaded();
            }

        }
    }

    /**
     * Reads back the frame just rendered with glReadPixels and writes it as a JPEG at quality 90.
     * It runs on the GL thread from onDrawFrame after drawing, before GLSurfaceView swaps buffers,
     * so the read sees the finished frame.
     */
    private void saveScreenshot(int width, int height) {


        int[] source = new int[height * width];
        int[] flipped = new int[width * height];
        IntBuffer buffer = IntBuffer.wrap(source);
        ((Buffer) buffer).position(0);
        // GL returns RGBA bytes starting at the bottom row. Read as little-endian ints, each pixel
        // is 0xAABBGGRR.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int flippedRow = 0;

        // Source row 0, the bottom of the screen, lands in row height-1. Example: the bytes FF 00
        // 00 FF (red, green, blue, alpha) read as 0xFF0000FF and come out as 0xFFFF0000, opaque
        // red in ARGB. The sign-extending right shift does no harm because of the 0xff mask.
        for(int row = 0; row < height; ++row) {
            for(int column = 0; column < width; ++column) {
                int pixel = source[row * width + column];
                // Swap red and blue channels (RGBA -> ARGB) while flipping vertically
                flipped[(height - flippedRow - 1) * width + column] = pixel & 0xff00ff00
                        | pixel << 16 & 0x00ff0000
                        | pixel >> 16 & 0xff;
            }

            ++flippedRow;
        }

        Bitmap bitmap = Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);

        File directory;
        String fileName;
        // Private saves overwrite a single .p/saved.jpg in the app's external files directory.
        // Public saves go to Pictures/Glitzy with a timestamp to the second, so two saves within
        // the same second share a name.
        if (this.saveToPrivate) {
            directory = new File(this.context.getExternalFilesDir(null), ".p");
            directory.mkdirs();
            fileName = "saved.jpg";
        } else {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Glitzy");
            directory.mkdirs();
            fileName = "glitzy" + (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date()) + ".jpg";
        }

        File outputFile = new File(directory, fileName);

        // Write failures are swallowed; the bitmap is still recycled and the flags are still
        // reset.
        try (FileOutputStream stream = new FileOutputStream(outputFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
        } catch (Exception ignored) {

        }
        bitmap.recycle();

        // The flags are reset on the UI thread only when the context is MainActivity. For any
        // other context they keep their values.
        if (this.context instanceof MainActivity) {
            ((MainActivity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveToPrivate = false;
                    screenshotInProgress = false;
                }
            });
        }

    }

    /**
     * Sets projectionMatrix to an orthographic box chosen from aspectRatio and from whether the
     * screen is large. It then places the camera at z = -3 looking along +z and stores projection
     * × view in modelMatrix. Near and far are 0.01 and 10000 in every branch.
     */
    private void updateProjection(boolean useDepth, float depthScale) {
        if (this.wideScreen) {
            // Large screens: for portrait backgrounds the vertical range shifts by 1.5 × (screen
            // aspect − image aspect). With screenAspect 0.75 and aspect 0.5625 the offset is
            // 0.28125, giving a bottom of -3.71875 and a top of 0.71875. Backgrounds with a ratio
            // of 1.3 or more get ±0.15 horizontally, and the rest get ±0.5.
            float aspect = this.aspectRatio;
            if (aspect <= 1.0) {
                float offset = (this.screenAspect - aspect) * 1.5F;
                Matrix.orthoM(this.projectionMatrix, 0, -1.0F, 1.0F, offset - 4.0F, 1.0F - offset, 0.01F, 10000.0F);
            } else if (aspect >= 1.3) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.15F, 0.15F, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else {
                Matrix.orthoM(this.projectionMatrix, 0, -0.5F, 0.5F, -1.0F, 1.0F, 0.01F, 10000.0F);
            }
        } else {
            float bias;
            // Phone screens: the preview widens the horizontal range by 0.075, on the left only
            // for ratios of 1.0 or more and on both sides below that. widthBias keeps the value
            // used.
            if (this.previewMode) {
                bias = 0.075F;
            } else {
                bias = 0.0F;
            }

            this.widthBias = bias;
            // Narrower backgrounds get wider horizontal ranges. A 0.5625 ratio in the live
            // wallpaper falls in the 0.55 band and gives -0.95..0.95, while anything under 0.45
            // uses -1..1 with no bias.
            if (this.aspectRatio >= 1.3) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.35F - bias, 0.35F, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 1.0) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.5F - bias, 0.5F, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 0.9) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.575F - bias, 0.575F + bias, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 0.71) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.65F - bias, 0.65F + bias, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 0.65) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.75F - bias, 0.75F + bias, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 0.6) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.85F - bias, 0.85F + bias, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 0.55) {
                Matrix.orthoM(this.projectionMatrix, 0, -0.95F - bias, 0.95F + bias, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else if (this.aspectRatio >= 0.45) {
                Matrix.orthoM(this.projectionMatrix, 0, -1.0F - bias, bias + 1.0F, -1.0F, 1.0F, 0.01F, 10000.0F);
            } else {
                Matrix.orthoM(this.projectionMatrix, 0, -1.0F, 1.0F, -1.0F, 1.0F, 0.01F, 10000.0F);
            }
        }

            // The eye sits at x = -(depthFactor × depthScale) and the target shares that x, so
            // depth shifts the view sideways without turning it.
            if (useDepth) {
                float eyeX = -(this.depthFactor * depthScale);
                Matrix.setLookAtM(this.viewMatrix, 0, eyeX, 0.0F, -3.0F, eyeX, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
            } else {
                Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
            }

            Matrix.multiplyMM(this.modelMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);


    }

    /**
     * Limits raw to min..max: clamp(90, -75, 75) is 75 and clamp(-3, -75, 75) is -3. NaN fails
     * both comparisons and is returned unchanged.
     */
    public static float clamp(float raw, float min, float max) {
        if (raw <= min) {
            return min;
        } else {
            return raw >= max ? max : raw;
        }
    }

    /**
     * Set by onSurfaceChanged from isLargeScreen.
     */
    private boolean wideScreen;
    /**
     * autoDetect and the two flags after it come from preferences in onSurfaceCreated and
     * onSharedPreferenceChanged. The preview renderer starts with all three false.
     */
    private boolean autoDetect;
    private boolean invertAutoDetect;
    private boolean textureAutoDetect;
    private boolean skipReset;
    float widthBias;

    /**
     * Estimates the physical diagonal in inches from the pixel size and the display's x and y dpi,
     * and treats 7 or more as large. 1600x2560 at 320 dpi is 5 by 8 inches, about 9.4, so large;
     * 1080x1920 at 440 dpi is about 5.0, so not large. Any exception yields false.
     */
    private boolean isLargeScreen(int width, int height) {
        boolean large = false;

        try {
            double diagonal = Math.sqrt(
                    Math.pow(width / this.context.getResources().getDisplayMetrics().xdpi, 2.0)
                            +
                            Math.pow(height / this.context.getResources().getDisplayMetrics().ydpi, 2.0)
            );
            if (diagonal >= 7.0) {
                large = true;
            }
        } catch (Exception ignored) {

        }

        return large;
    }

    /**
     * Empties all four lists, creating any that are null, and seeds glowPoints with an origin
     * point so that it is never empty.
     */
    private void resetPointLists() {
        if (this.sparklePoints != null) {
            this.sparklePoints.clear();
        } else {
            this.sparklePoints = new ArrayList<>();
        }

        if (this.starPoints != null) {
            this.starPoints.clear();
        } else {
            this.starPoints = new ArrayList<>();
        }

        if (this.glitterPoints != null) {
            this.glitterPoints.clear();
        } else {
            this.glitterPoints = new ArrayList<>();
        }

        if (this.glowPoints != null) {
            this.glowPoints.clear();
        } else {
            this.glowPoints = new ArrayList<>();
        }

        this.glowPoints.add(new PointSource(0.0F, 0.0F));
    }

    /**
     * Registers this object as a preference listener immediately, so flags may be set before the
     * surface exists. Parallax starts from the parallax_enabled preference, default true, and
     * applyStyle replaces it for images under MyWallpaper.
     */
    public SparkleWallpaperRenderer(Context context, boolean previewMode) {
        this.settings = new GlitterDatabase(context);
        this.styleChanged = false;
        this.previewStyleChanged = false;
        this.sparklePoints = new ArrayList<>();
        this.starPoints = new ArrayList<>();
        this.glowPoints = new ArrayList<>();
        this.glitterPoints = new ArrayList<>();
        this.aspectRatio = 0.0F;
        this.screenAspect = 0.0F;
        this.swayDirection = 1.0;
        this.swaySpeed = 0.5;
        this.sensorCalibrated = false;
        this.filteredSensor = new float[3];
        this.context = context;
        this.previewMode = previewMode;
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.useRotationSensor = false;
        this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        this.parallaxEnabled = this.prefs.getBoolean("parallax_enabled", true);
    }

    /**
     * Stops drawing outside preview and frees both bitmaps. It does not unregister the sensor or
     * preference listeners; onPause handles the sensor.
     */
    public void release() {
        paused = true;
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }

        if (readyCallback != null) {
            readyCallback = null;
        }

    }

    private float[] filteredSensor;

    /**
     * Moves each element of current 3% of the way toward target, in place, and returns current; a
     * null current returns target itself. Going from 0 toward 10, the value becomes 0.3 and then
     * 0.591. Only indices present in both arrays change.
     */
    protected float[] smoothValues(float[] target, float[] current) {
        if (current == null) {
            return target;
        } else {
            for(int index = 0; index < target.length; ++index) {
                if (index < current.length) {
                    current[index] += (target[index] - current[index]) * 0.03F;
                }
            }

            return current;
        }
    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
    }

    float spriteOffsetX;

    /**
     * Stops sensor delivery and marks the renderer paused. onDrawFrame then only clears the
     * screen, unless this is the preview, and still handles pending screenshot and reload
     * requests.
     */
    public void onPause() {
        this.paused = true;
        if (this.useRotationSensor) {
            if (this.sensorSource != null) {
                this.sensorSource.unregisterSensors();
            }
        } else if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }

    }

    /**
     * The rotation-sensor path creates a new GyroscopeListener on each resume.
     */
    public void onResume() {
        this.paused = false;
        if (this.useRotationSensor) {
            this.sensorSource = new GyroscopeListener(this.sensorManager);
            this.sensorSource.registerSensors();
        } else if (this.sensorManager != null) {
            // The accelerometer is delivered at the fastest rate. onPause has to unregister it, or
            // readings keep arriving while the wallpaper is hidden.
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        }

    }

    public void onTouch(MotionEvent event) {
    }

    /**
     * Turns an accelerometer reading into tiltX and tiltY: the deviation from the baseline,
     * smoothed, scaled by 12 and clamped to ±75. With a baseline of 0 and a filtered x of 2.0,
     * tiltX is -24; a filtered 7.0 would give -84, clamped to -75.
     */
    public void handleSensor(SensorEvent event) {
        float[] values = new float[]{event.values[0], event.values[1], event.values[2]};
        // The x and y axes are swapped so that tilt keeps following the screen's axes.
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            values[0] = event.values[1];
            values[1] = event.values[0];
        }

        // The baseline is taken on the same axes as later readings, and the filter starts there.
        if (!this.sensorCalibrated) {
            this.baseTiltX = values[0];
            this.baseTiltY = values[1];
            this.filteredSensor = values.clone();
            this.sensorCalibrated = true;
        }

        // The filter closes only 3% of the gap per event, so tilt follows the device with a lag
        // rather than jumping.
        values = this.smoothValues(values, this.filteredSensor);
        this.filteredSensor = values;
        this.tiltX = clamp((this.baseTiltX - values[0]) * 12.0F, -75.0F, 75.0F);
        this.tiltY = clamp((this.baseTiltY - values[1]) * 12.0F, -75.0F, 75.0F);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private long swayTimestamp;
    float swayAngle;
    private double swayDirection;
    private double swaySpeed;

    /**
     * Runs each frame on the GL thread. It clears the screen, applies pending style or layer
     * changes, paces frames, and draws the background with parallax and then the particle layers.
     * It finally services screenshot and reload requests, which run even while paused.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // A paused live wallpaper only clears the screen, while the preview keeps animating.
        if (!this.paused || this.previewMode) {
            if (this.styleChanged) {
                this.styleChanged = false;
                this.applyStyle(currentStyle);
            }

            if (this.previewMode && this.previewStyleChanged) {
                this.previewStyleChanged = false;
                this.applyStyle(currentStyle);
            }

            if (this.layersDirty) {
                this.rebuildLayers();
                this.layersDirty = false;
            }

            // Frames are spaced at least 25 ms apart, about 40 per second at most. If 10 ms have
            // passed since the last frame, the thread sleeps 15.
            long elapsed = System.currentTimeMillis() - this.frameTimestamp;
            if (elapsed < 25L) {
                try {
                    Thread.sleep(25L - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.frameTimestamp = System.currentTimeMillis();
            this.updateProjection(true, 1.0F);
            if (this.useRotationSensor) {
                if (this.sensorSource != null) {
                    this.sensorSource.copyRotation(this.orientation);
                    this.sensorSource.getOrientation(this.sensorAngles);
                    this.pitchAngle = this.sensorAngles[1] * 57.29578F;
                    this.rollAngle = this.sensorAngles[2] * 57.29578F;
                }
            }
            // Accelerometer tilt sets the angles on every frame, after the rotation-sensor branch:
            // pitch follows tiltY and roll follows tiltX.
            this.pitchAngle = this.tiltY;
            this.rollAngle = this.tiltX;

            // Rebuilt each frame so that a fresh tiltMatrix is combined with updateProjection's
            // result.
            Matrix.multiplyMM(this.modelMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
            Matrix.setIdentityM(this.tiltMatrix, 0);
            if (this.sprites != null && this.sprites[0] != null ) {
                // With parallax on, the background moves sideways by roll/750 and vertically by
                // pitch/750, at most 0.1 units at the ±75 clamp, around the sprite's origin minus
                // spriteOffsetX. It is scaled on x by scale minus zoomOffset and on y by the
                // sprite's opacity field. With parallax off, tiltMatrix stays identity.
                if (this.parallaxEnabled) {
                    float rollShift = this.rollAngle / 750.0F;
                    float pitchShift = this.pitchAngle / 750.0F;
                    Matrix.translateM(this.tiltMatrix, 0, this.sprites[0].originX - this.spriteOffsetX + rollShift, this.sprites[0].originY - pitchShift, 0.0F);
                    Matrix.scaleM(this.tiltMatrix, 0, this.sprites[0].scale - this.zoomOffset, this.sprites[0].opacity, 0.0F);
                }

                float[] model = this.modelMatrix.clone();
                Matrix.multiplyMM(this.modelMatrix, 0, model, 0, this.tiltMatrix, 0);
                this.sprites[0].draw(this.modelMatrix);
            }

            // While MainActivity.isEnabled is true, swayAngle changes by 0.5 per frame and
            // reverses direction every 10 s. swayTimestamp starts at 0, so the first such frame
            // reverses at once and the drift begins downward. At 40 frames per second one leg
            // covers up to 200.
            if (MainActivity.isEnabled) {
                if (System.currentTimeMillis() - this.swayTimestamp > 10000L) {
                    this.swayDirection = -this.swayDirection;
                    this.swayTimestamp = System.currentTimeMillis();
                }

                this.swayAngle += (float)(this.swayDirection * this.swaySpeed);
            }

            // drawLayers reuses modelMatrix as the background left it, so the particles share its
            // parallax shift.
            float pitch = this.pitchAngle;
            this.drawLayers(pitch, pitch, pitch, this.rollAngle + this.swayAngle, 0);
        }

        // Handled after drawing so that glReadPixels captures this frame, and outside the paused
        // check so that it also runs while paused.
        if (this.screenshotPending) {
            this.saveScreenshot(this.surfaceWidth, this.surfaceHeight);
            this.screenshotPending = false;
        }

        // Reloaded after drawing, so a resized surface shows one more frame of the old layers
        // before the new theme appears.
        if (reloadPending) {
            reloadPending = false;
            this.applyStyle(currentStyle);
        }

    }

    /**
     * Only accelerometer events reach handleSensor. Events from any other sensor registered to
     * this listener are dropped.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            this.handleSensor(event);
        }

    }

    /**
     * Updates fields and sets flags for onDrawFrame; it does no GL work. Each key is tested in its
     * own if rather than with else, so a key that matches several blocks sets several flags.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The preview renderer ignores the live style key but not the preview key. The preview key
        // therefore also rewrites the static currentStyle, which a live renderer will load on its
        // next reload.
        if (key.equals("key_style_enum") && !this.previewMode) {
            currentStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_enum", WallpaperMode.LIQUID_GOLD.name()));
            this.styleChanged = true;
        }

        if (key.equals("key_style_p_enum")) {
            currentStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_p_enum", WallpaperMode.RAINBOW.name()));
            this.previewStyleChanged = true;
        }

        // Density, size and speed changes reload the live style from key_style_enum.
        if (key.equals("glitter_density")) {
            currentStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_enum", WallpaperMode.RAINBOW.name()));
            this.styleChanged = true;
        }

        // The live and preview auto-detect key groups both write the same three fields, whichever
        // renderer receives the change. Only the flag they set differs.
        if (key.equals("key_glitter_auto_density") || key.equals("key_autodetect_enabled") || key.equals("key_autodetect_invert_enabled") || key.equals("key_autodetect_texture_enabled") || key.equals("key_initials_enabled") || key.equals("key_glitter_texture_opacity")) {
            this.autoDetect = this.prefs.getBoolean("key_autodetect_enabled", false);
            this.invertAutoDetect = this.prefs.getBoolean("key_autodetect_invert_enabled", false);
            this.textureAutoDetect = this.prefs.getBoolean("key_autodetect_texture_enabled", false);
            this.styleChanged = true;
        }

        if (key.equals("key_glitter_auto_density_preview") || key.equals("key_autodetec_enabled_preview") || key.equals("key_autodetect_invert_enabled_preview") || key.equals("key_autodetect_texture_enabled_preview") || key.equals("key_initials_enabled_preview") || key.equals("key_glitter_texture_opacity_preview")) {
            this.autoDetect = this.prefs.getBoolean("key_autodetec_enabled_preview", false);
            this.invertAutoDetect = this.prefs.getBoolean("key_autodetect_invert_enabled_preview", false);
            this.textureAutoDetect = this.prefs.getBoolean("key_autodetect_texture_enabled_preview", false);
            this.previewStyleChanged = true;
        }

        if (key.equals("glitter_density")) {
            currentStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_enum", WallpaperMode.RAINBOW.name()));
            this.styleChanged = true;
        }

        if (key.equals("glitter_size")) {
            currentStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_enum", WallpaperMode.RAINBOW.name()));
            this.styleChanged = true;
        }

        if (key.equals("glitter_speed")) {
            currentStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_enum", WallpaperMode.RAINBOW.name()));
            this.styleChanged = true;
        }

        // Images under dataDir/MyWallpaper keep their stored per-file flag; for any other image
        // the preference decides.
        if (key.equals("parallax_enabled")) {
            if((new File(this.currentFilePath)).getParent().equalsIgnoreCase(WallpaperUtils.dataDir + "/MyWallpaper")){
                this.parallaxEnabled = this.settings.getParallax(WallpaperUtils.getFileName(currentFilePath)) == 1;
            }else {
                this.parallaxEnabled = this.prefs.getBoolean("parallax_enabled", true);
            }

        }

    }

    /**
     * Passes the new size to existing layers, records it along with the screen aspect, re-measures
     * the diagonal, drops the tilt baseline and requests a reload. For 1080x2340 the screen aspect
     * is about 0.4615.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (this.glitterLayer != null) {
            this.glitterLayer.setViewport(gl, width, height);
        }

        if (this.sparkleLayer != null) {
            this.sparkleLayer.setViewport(gl, width, height);
        }

        if (this.starLayer != null) {
            this.starLayer.setViewport(gl, width, height);
        }

        if (this.glowLayer != null) {
            this.glowLayer.setViewport(gl, width, height);
        }

        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.screenAspect = (float)width / height;
        this.wideScreen = this.isLargeScreen(width, height);
        this.sensorCalibrated = false;
        // applyStyle needs the size recorded above, so the reload is deferred to the next
        // onDrawFrame.
        reloadPending = true;
    }

    /**
     * Reads the style and auto-detect flags for this renderer's mode; the preview always starts
     * with auto-detect off. On a first creation the surface size is still 0, so applyStyle returns
     * at once, and the real load happens through reloadPending after onSurfaceChanged.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (this.previewMode) {
            this.surfaceStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_p_enum", WallpaperMode.RAINBOW.name()));
            this.autoDetect = false;
            this.invertAutoDetect = false;
            this.textureAutoDetect = false;
        } else {
            this.surfaceStyle = WallpaperMode.valueOf(this.prefs.getString("key_style_enum", WallpaperMode.RAINBOW.name()));
            this.autoDetect = this.prefs.getBoolean("key_autodetect_enabled", false);
            this.invertAutoDetect = this.prefs.getBoolean("key_autodetect_invert_enabled", false);
            this.textureAutoDetect = this.prefs.getBoolean("key_autodetect_texture_enabled", false);
        }

        this.applyStyle(this.surfaceStyle);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
    }

}
