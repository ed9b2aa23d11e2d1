/*
 * Renders an OpenGL ES 2.0 live-wallpaper scene. It draws a background image sprite that shifts
 * with device tilt, then particle and flare layers seeded with points taken from a mask image.
 * Preference and surface callbacks only set flags (styleChanged, patternStyleChanged,
 * needsRebuild, reloadRequested, screenshotRequested), and onDrawFrame consumes them on the GL
 * thread, where loadStyle and createLayers rebuild the layers. Accelerometer events, registered in
 * onResume and dropped in onPause, are low-pass filtered into sensorRoll and sensorPitch, which
 * every frame copies into roll and pitch. loadStyle does nothing until onSurfaceChanged has stored
 * a nonzero size, and that call sets reloadRequested so the next frame loads the style.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlitterWallpaperRenderer implements GLSurfaceView.Renderer, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener  {
	
	private final Context context;

	private final SharedPreferences prefs;

	private final boolean isPreview;
	
	/**
	 * mvpMatrix first holds projection times view; onDrawFrame then folds the background model
	 * transform into it, and the layers drawn after the background receive that same combined
	 * matrix.
	 */
	private final float[] mvpMatrix = new float[16];
	private final float[] projMatrix = new float[16];
	private final float[] vMatrix = new float[16];
	private final float[] modelMatrix = new float[16];

	public ArrayList<PointSource> maskPoints;
	
	private int screenWidth;
	private int screenHeight;
	
	float screenRatio;
	
	private FlareSystem spriteLayer;
	private GlitterParticles particleLayer;
	
	private SparkleSystem fallingLayer;
	private GlitterSprites linkedSpriteLayer;
	
	/**
	 * These are static, so they are shared by every renderer instance in the process, preview and
	 * wallpaper alike; a reload requested through reloadRequested is consumed by whichever
	 * renderer draws its next frame first.
	 */
	public static WallpaperMode currentStyle = WallpaperMode.CUSTOM;
	public static String currentImagePath = "";
	public static String currentMaskPath = "";
	
	public static boolean reloadRequested = false;
	
	public boolean isLargeScreen;
	
	private WallpaperMode initialStyle;
	
	public boolean autoDetectEnabled;
	public boolean autoDetectInvert;
	public boolean autoDetectTexture;
	
	public boolean hasMask;
	public boolean parallaxEnabled;
	public boolean paused;
	
	public boolean needsRebuild;
	
	public boolean styleChanged;
	public boolean patternStyleChanged;
	public boolean screenshotRequested;
	public boolean lockTilt;
	public boolean saveToPrivate;
	
	ArrayList<PointSource> glitterPoints;
	ArrayList<PointSource> redPoints;
	ArrayList<PointSource> sparklePoints;
	ArrayList<PointSource> defaultPoints;
	
	/**
	 * Only slot 0 is assigned and drawn in this class.
	 */
	private GlSprite[] bglayer = new GlSprite[10];
	
	private BaseSensorListener gyroListener = null;
	
	private SensorState state = new SensorState();
	
	float roll;
	float pitch;

	float zoom = 0;
	
	private Bitmap imgMask;
	private Bitmap imgBg;
	
	private GlitterDatabase database;
	
	/**
	 * The renderer registers itself for preference changes at once, so a change made before the
	 * surface exists still sets its flag and is applied on the first frame that passes the size
	 * guard in loadStyle.
	 */
	public GlitterWallpaperRenderer(Context context, boolean isPreview) {
		
		database = new GlitterDatabase(context);

		styleChanged = false;
		patternStyleChanged = false;
		
		glitterPoints = new ArrayList<PointSource>();
		redPoints = new ArrayList<PointSource>();
		sparklePoints = new ArrayList<PointSource>();
		defaultPoints = new ArrayList<PointSource>();
		
		zoom = 0;
		screenRatio = 0;
		
		
		this.context = context;
		this.isPreview = isPreview;
		// The sensor manager is kept for onResume and onPause, which register and unregister this
		// renderer as the accelerometer listener.
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		useGyro = false;
		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		parallaxEnabled = prefs.getBoolean("parallax_enabled", true);
		
		
	}

	float autoAngle;
	private double autoSpeedSign = 1;
	private double autoSpeed = 0.5;
	
	/**
	 * Existing layers get the new viewport at once, but everything sized to the screen is rebuilt
	 * later: reloadRequested makes the end of the next frame call loadStyle with the new size, and
	 * clearing sensorInitialized makes the next accelerometer reading the new neutral tilt.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (particleLayer != null)
			particleLayer.setViewport(gl, width, height);
		if (fallingLayer != null)
			fallingLayer.setViewport(gl, width, height);
		if (linkedSpriteLayer != null)
			linkedSpriteLayer.setViewport(gl, width, height);
		if (spriteLayer != null)
			spriteLayer.setViewport(gl, width, height);

		this.screenWidth = width;
		this.screenHeight = height;
		this.screenRatio = (float) width / height;
		
		isLargeScreen = isLargeScreen(width, height);

		sensorInitialized = false;
		reloadRequested = true;
	
	}

	// Treats screens with a diagonal of at least 7 inches as large
	private boolean isLargeScreen(int width, int height) {
		try {
			// The pixel count divided by the float dpi gives inches, for example 1080 px at 420
			// dpi is about 2.57 in and 1920 px is about 4.57 in, a diagonal of about 5.24 in, so
			// that screen is not large.
			double x = Math.pow(width / context.getResources().getDisplayMetrics().xdpi, 2);
			double y = Math.pow(height / context.getResources().getDisplayMetrics().ydpi, 2);

			return (Math.sqrt(x + y) >= 7);
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The preview renderer reads its own style key and always starts with auto-detect off; the
		// wallpaper reads the saved auto-detect settings. Enum.valueOf throws if the stored name
		// matches no WallpaperMode constant.
		if (isPreview) {
			String prefStyle = prefs.getString("key_style_p_enum", WallpaperMode.CUSTOM.name());
			initialStyle = WallpaperMode.valueOf(prefStyle);
			autoDetectEnabled = false;
			autoDetectInvert = false;
			autoDetectTexture = false;
		}
		else {
			String prefStyle = prefs.getString("key_style_enum", WallpaperMode.CUSTOM.name());
			initialStyle = WallpaperMode.valueOf(prefStyle);
			
			autoDetectEnabled = prefs.getBoolean("key_autodetect_enabled", false);
			autoDetectInvert = prefs.getBoolean("key_autodetect_invert_enabled", false);
			autoDetectTexture = prefs.getBoolean("key_autodetect_texture_enabled", false);
		}
		
		// On first creation the GL surface has no size yet, so this call normally returns at the
		// size guard, and the real load happens after onSurfaceChanged sets reloadRequested.
		loadStyle(initialStyle);
		
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		
	}

	private void loadStyle(WallpaperMode style) {
		// Bitmaps are composed at screen size below, so a zero width or height would fail; until
		// the surface has been sized, the call does nothing, including the theme-loaded callback.
		if (screenWidth == 0 || screenHeight == 0)
			return;
		
		currentStyle = style;
		// Only the CUSTOM style loads images and builds layers here; every other style only resets
		// zoom so it is taken again from the current background sprite.
		if (style == WallpaperMode.CUSTOM) {
			File sourceFile = new File(currentImagePath);
			String dirName = sourceFile.getParent();
			// For images stored in dataDir/MyWallpaper, parallax is switched on only when the
			// database holds 1 for the file name; any other value turns it off and overrides the
			// preference.
			boolean isDefaultFile = dirName.equalsIgnoreCase(WallpaperUtils.dataDir + "/MyWallpaper");
			
			if (isDefaultFile) {
				parallaxEnabled = database.getParallax(WallpaperUtils.getFileName(currentImagePath)) == 1;
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			imgBg = null;
			imgMask = null;
			
			// maxMemory is in bytes, so this gives the heap limit in MiB. A 64 MiB heap decodes at
			// 1/4 width and height (1/16 of the pixels), a 112 MiB heap at 1/2, and 128 MiB or
			// more at full size.
			long mem = Runtime.getRuntime().maxMemory() / 1048576;
			
			if (mem < 128) {
				if (mem < 96)
					options.inSampleSize = 4;
				else
					options.inSampleSize = 2;
			}
			else
				options.inSampleSize = 1;
			
			String bgPath = currentImagePath;
			
			// The mask path is cleared first so a mask found for the previous image is never
			// paired with this one.
			currentMaskPath = "";
			
			// Images in MyWallpaper look up a mask with the same file name under Mask; all other
			// images look under bg_mask. When no mask is found, currentMaskPath stays empty.
			if (new File(bgPath).getParent().equalsIgnoreCase(WallpaperUtils.dataDir + "/MyWallpaper")) {
				String maskFileName = new File(bgPath).getName();
				File maskFile = new File(WallpaperUtils.dataDir, "Mask/" + maskFileName);
				if (maskFile.exists()) {
					currentMaskPath = maskFile.getAbsolutePath();
				}
			}
			else {
				File maskFile = new File(WallpaperUtils.dataDir, "bg_mask/" + WallpaperUtils.getFileName(bgPath));
				if (maskFile.exists()) {
					currentMaskPath = maskFile.getAbsolutePath();
				}
			}
			
			try {
				// The decoded image is drawn onto a screen-sized canvas. If the scaled image were
				// 1200x1920 on a 1080x1920 screen, left would be -60 and top 0, trimming 60 px
				// from each side.
				imgBg = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
				// decodeFile returns null when it cannot decode the file; the following call on
				// srcBmp then throws, which the catch below turns into the built-in default
				// background.
				Bitmap srcBmp = BitmapFactory.decodeFile(bgPath, options);
				srcBmp = WallpaperUtils.scaleBitmapToFill(srcBmp, screenWidth, screenHeight);
			        
					float bitmapWidth = srcBmp.getWidth();
					float bitmapHeight = srcBmp.getHeight();
				
					Canvas canvas = new Canvas(imgBg);
					
					// Centered horizontally, aligned to the bottom
					float left = (screenWidth - bitmapWidth) / 2;
					float top = screenHeight - bitmapHeight;
					
					canvas.drawBitmap(srcBmp, left, top, null);

				// After composition the background is rescaled to 720x1280, so the sprite texture
				// size does not depend on the screen resolution.
				imgBg = WallpaperUtils.scaleBitmapToFill(imgBg, 720, 1280);
			} catch (Exception e) {
				e.printStackTrace();
				imgBg = null;
			}

			if (imgBg != null) {
				// Both branches build the sprite with the same position and 1.12 scale; only the
				// image source differs.
				bglayer[0] = new GlSprite(context, 0, 0, 0, 1.12f, 1.12f, imgBg);
			}
			else {
				bglayer[0] = new GlSprite(context, 0, 0, 0, 1.12f, 1.12f, R.drawable.default_bg);
			}

			// With auto-detect on, no layer is built here, so particleLayer and spriteLayer keep
			// whatever they held before this call.
			if (autoDetectEnabled) {
				if (!isPreview)
					probeImageSize();
			}
			else {			
				if (new File(currentMaskPath).exists()) {
					try {
						// The mask is composed exactly like the background so its pixels line up
						// with the image, then shrunk to 197x350, so extractPoints scans 68,950
						// pixels instead of a full screen.
						imgMask = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
						Bitmap srcMask = BitmapFactory.decodeFile(currentMaskPath);
						srcMask = WallpaperUtils.scaleBitmapToFill(srcMask, screenWidth, screenHeight);
				        
						float maskWidth = srcMask.getWidth();
						float maskHeight = srcMask.getHeight();
					
						Canvas canvas = new Canvas(imgMask);
						
						float left = (imgMask.getWidth() - maskWidth) / 2;
						// Aligned to the bottom, as the background is
						float top = imgMask.getHeight() - maskHeight;
						
						canvas.drawBitmap(srcMask, left, top, null);
						imgMask = WallpaperUtils.scaleBitmapToFill(imgMask, 197, 350);
					} catch (Exception e) {
						e.printStackTrace();
					}	
									
				    // If decoding failed after createBitmap succeeded, imgMask is a blank bitmap
				    // with no white or red pixels, so the point lists come out empty.
				    maskPoints = extractPoints(context, imgMask);
	
					// With a mask, both layers get the extracted points; without one, they get
					// null and the flare layer is built with 12.0f and 300 instead of 10.0f and 0.
					particleLayer = new GlitterParticles(context, maskPoints, 4.0f, 0.89f, 8.0f, bgPath);
					spriteLayer = new FlareSystem(context, maskPoints, 4.0f, 0.89f, 10.0f, 0, bgPath);
				}
				else {				
					particleLayer = new GlitterParticles(context, null, 4.0f, 0.89f, 8.0f, bgPath);
					spriteLayer = new FlareSystem(context, null, 4.0f, 0.89f, 12.0f, 300, bgPath);					
				}
			}

		}
		else {
			zoom = 0;
		}
		
		// zoom is only recomputed when it is zero. Non-CUSTOM styles reset it just above, so they
		// always take the ratio of the current bglayer[0]; for CUSTOM an earlier nonzero value is
		// kept.
		if (zoom == 0 && bglayer[0] != null) {
			zoom = bglayer[0].getAspectRatio();
		}

		new GlitterSprites(context, defaultPoints, 2.0f, 0.99f, 50.0f, false);

		// The listener is called on the GL thread after each load that passes the size guard.
		if (themeLoadedListener != null) {
			themeLoadedListener.onThemeLoaded();																
		}
		
	}

	// Decodes only the bounds of the custom image; the result is not used
	private void probeImageSize() {
		String path = "";
		if (currentStyle == WallpaperMode.DOWNLOADED) {
			int downloadedId = prefs.getInt("downloadedId", -1);
			if (downloadedId >= 0)
				path = context.getExternalFilesDir(null) + "/" + downloadedId + "/custom.jpg";
		}
		else 
			path = context.getExternalFilesDir(null) + "/custom.jpg";
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(path)) {
				BitmapFactory.decodeStream(in, null, options);
			}
		} catch (Exception e) {
		}
	}

	private void initDefaults() {
	}

	/**
	 * Called from onDrawFrame when the public needsRebuild flag is set. With auto-detect on, the
	 * layers are fed the point lists that the last extractPoints call filled; the particle alpha
	 * is 0.89 for texture with invert, 0.69 for texture alone or invert alone, and 0.49 for
	 * neither.
	 */
	private void createLayers() {
		if (autoDetectEnabled) {
			if (autoDetectTexture)
				particleLayer = new GlitterParticles(context, glitterPoints, 4.0f, autoDetectInvert ? 0.89f : 0.69f, 8);
			else
				particleLayer = new GlitterParticles(context, glitterPoints, 4.0f, autoDetectInvert ? 0.69f : 0.49f, 8);
			fallingLayer = new SparkleSystem(context, redPoints, 2.0f, 0.8f, 6, true);
			linkedSpriteLayer = new GlitterSprites(context, redPoints, 2.0f, 0.2f - 0.1f, 45 + 10, true);
			spriteLayer = new FlareSystem(context, sparklePoints, 4.0f, 0.89f, 13, 0);
		}
		else {
			particleLayer = new GlitterParticles(context, 4.0f, 0.89f, 8);
			fallingLayer = new SparkleSystem(context, 2.0f, 0.8f, 6, true);
			linkedSpriteLayer = new GlitterSprites(context, 2.0f, 0.2f, 45 + 10, true);
			spriteLayer = new FlareSystem(context, 4.0f, 0.89f, 12);
		}
		
		new GlitterSprites(context, defaultPoints, 2.0f, 0.99f, 50.0f, false);
		
		if (!hasMask) {
			initDefaults();
		}
		
	}
	
	/**
	 * The flare layer is drawn before the particle layer, and both receive the matrix that already
	 * holds the background model transform.
	 */
	private void drawLayers(float x, float y, float direction, float orientation, int z) {	
		if (spriteLayer != null) {
			spriteLayer.draw(mvpMatrix, x, roll, direction, orientation, 0);
		}
		
		if (particleLayer != null) {
			particleLayer.draw(mvpMatrix, x, roll, direction, orientation, 0);
		}		
	}

	/**
	 * Cleared by onSurfaceChanged so that, after a rotation or resize, the next reading becomes
	 * the new baseline.
	 */
	public boolean sensorInitialized = false;

	private float[] sensorBuffer = new float[3];
	
	float baseSensorX;
	float baseSensorY;

	private float sensorRoll;
	private float sensorPitch;
	
	public void handleSensorEvent(SensorEvent event) {
		if (sensorInitialized == false) {
			baseSensorX = event.values[0];
			baseSensorY = event.values[1];
			// The filter starts at the baseline, so the first reading gives no tilt.
			sensorBuffer = event.values.clone();
			sensorInitialized = true;
		}
		// Each event moves the filtered values 3% towards the new reading: from 0 towards a steady
		// 10, the first step gives 0.3, and about 23 events are needed to reach half way.
		sensorBuffer = lowPassFilter(event.values, sensorBuffer);

		// Accelerometer values are in m/s². A baseline of 0.5 with a filtered value of 1.5 gives
		// (0.5 - 1.5) * 12 = -12, and the ±75 limit is reached once the difference is 6.25.
		sensorRoll = clamp((baseSensorX - sensorBuffer[0]) * 12.0f, -75, 75);
		sensorPitch = clamp((baseSensorY - sensorBuffer[1]) * 12.0f, -75, 75);

	}

	// Moves each output value a small step towards the new input value
	protected float[] lowPassFilter(float[] input, float[] output) {
		// Extra input values beyond the output length are ignored, and a shorter input updates
		// only its leading entries.
		if (output == null)
			return input;
		for (int i = 0; i < input.length; i++) {
			if (i < output.length)
				output[i] = output[i] + (input[i] - output[i]) * 0.03f;
		}
		return output;
	}

	public static float clamp(float current, float min, float max) {
		if (current <= min) return min;
		if (current >= max) return max;
		return current;
	}

	private long lastSwitchTime;

	float cameraSway;
	
	/**
	 * The horizontal orthographic range is picked from the background aspect ratio; a narrower
	 * range magnifies the scene. For example, zoom 0.56 on a normal screen outside preview gives
	 * ±0.95. Preview widens the left edge by 0.075, and when zoom is below 1 it widens the right
	 * edge too.
	 */
	private void updateMatrices(boolean bind, float viewScale) {
		if (isLargeScreen) {
			if (zoom <= 1) {
				// On large screens with zoom up to 1, the vertical range moves instead. With
				// screenRatio 0.75 and zoom 0.6, padding is 0.225, giving bottom -3.775 and top
				// 0.775.
				float padding = 1.5f * (screenRatio - zoom);
				Matrix.orthoM(projMatrix, 0, -1, 1, padding - 4, 1 - padding, 0.01f, 10000f);
			}
			else if (zoom >= 1.3) {
				Matrix.orthoM(projMatrix, 0, -0.15f, 0.15f, -1, 1, 0.01f, 10000f);
			}
			else
				Matrix.orthoM(projMatrix, 0, -0.5f, 0.5f, -1, 1, 0.01f, 10000f);				
		}
		else {
			float offset = (isPreview ? 0.075f : 0);
			baseOffset = offset;

			if (zoom >= 1.3)
				Matrix.orthoM(projMatrix, 0, -0.35f - offset, 0.35f, -1, 1, 0.01f, 10000f);
			else if (zoom >= 1)
				Matrix.orthoM(projMatrix, 0, -.5f - offset, 0.5f, -1, 1, 0.01f, 10000f);
			else if (zoom >= 0.9)
				Matrix.orthoM(projMatrix, 0, -.575f - offset, 0.575f + offset, -1, 1, 0.01f, 10000f);
			else if (zoom >= 0.71)
				Matrix.orthoM(projMatrix, 0, -.65f - offset, 0.65f + offset, -1, 1, 0.01f, 10000f);
			else if (zoom >= 0.65)
				Matrix.orthoM(projMatrix, 0, -.75f - offset, 0.75f + offset, -1, 1, 0.01f, 10000f);
			else if (zoom >= 0.6)
				Matrix.orthoM(projMatrix, 0, -.85f - offset, 0.85f + offset, -1, 1, 0.01f, 10000f);
			else if (zoom >= 0.55)
				Matrix.orthoM(projMatrix, 0, -.95f - offset, 0.95f + offset, -1, 1, 0.01f, 10000f);
			else if (zoom >= 0.45)
				Matrix.orthoM(projMatrix, 0, -1f - offset, 1f + offset, -1, 1, 0.01f, 10000f);
			else
				Matrix.orthoM(projMatrix, 0, -1, 1, -1, 1, 0.01f, 10000f);
		}
	
		// With bind set, the eye and the target both shift on x by -cameraSway * viewScale, so the
		// view pans sideways without turning. The eye sits at z = -3 looking towards the origin,
		// with y as up.
		if (bind) {
		Matrix.setLookAtM(vMatrix, 0,
			-(cameraSway * viewScale),
			0,
			-3.0f,
			-(cameraSway * viewScale), 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		}
		else {
			Matrix.setLookAtM(vMatrix, 0,
					0, 
					0, 
					-3, 
					0, 0, 0, 0, 1, 0);			
		}
		

	    Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, vMatrix, 0);
		
	}
	
	float baseOffset = 0;

	float offsetX;
	
	private final boolean useGyro;
	private SensorManager sensorManager;

	@Override
	public void onDrawFrame(GL10 gl) {

		// The buffer is cleared every frame. When the wallpaper is paused and not in preview,
		// nothing else is drawn, but screenshot and reload requests below are still handled.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT
				| GL10.GL_DEPTH_BUFFER_BIT);
		if (!paused || isPreview) {
		
			// Each flag is cleared before the slow load, so a change that arrives meanwhile
			// sets it again and is applied on the next frame.
			if (styleChanged) {
				styleChanged = false;
				loadStyle(currentStyle);
			}

			if (isPreview && patternStyleChanged) {
				patternStyleChanged = false;
				loadStyle(currentStyle);
			}
			
			if (needsRebuild) {
				createLayers();
				needsRebuild = false;
			}
			
			
			// Frames are spaced at least 25 ms apart, about 40 per second. If 10 ms have passed,
			// the GL thread sleeps 15 ms.
			long interval = (System.currentTimeMillis() - lastFrameTime);
			final long targetInterval = 25;
			if (interval < targetInterval) {
				try {
					Thread.sleep(targetInterval - interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastFrameTime = System.currentTimeMillis();

			updateMatrices(true, 1.0f);
			
			if (useGyro) {
				if (gyroListener != null) {
					gyroListener.copyRotation(state);
					
					gyroListener.getOrientation(sensorAngles);
					// radians to degrees
					pitch = sensorAngles[1] * 57.29578f;
					roll = sensorAngles[2] * 57.29578f;
				}
			}
			pitch = sensorPitch;
			roll = sensorRoll;
			
			// Tilt is zeroed for a screenshot so the saved image is level; the screenshot is taken
			// at the end of this same frame.
			if (screenshotRequested || lockTilt) {
				roll = 0;
				pitch = 0;			
			}
			
			// This repeats the product updateMatrices just stored, so the model transform below
			// always starts from plain projection times view.
			Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, vMatrix, 0);
			
			Matrix.setIdentityM(modelMatrix, 0);
			
			if (bglayer != null && bglayer[0] != null) {
				// Without parallax, modelMatrix stays identity. With it, a roll at the 75 limit
				// shifts the background by 0.1 on x, and pitch moves it the other way on y. The x
				// scale comes from the sprite's scale field and the y scale from its opacity
				// field.
				if (parallaxEnabled) {
					Matrix.translateM(modelMatrix, 0, bglayer[0].originX - offsetX + roll / 750.0f, bglayer[0].originY - pitch / 750.0f, 0);
					Matrix.scaleM(modelMatrix, 0, bglayer[0].scale, bglayer[0].opacity, 0);
				}
				// android.opengl.Matrix.multiplyMM gives undefined results when the output array
				// overlaps an input, so the left operand is cloned first.
				float[] projMatrixTemp = mvpMatrix.clone();
				Matrix.multiplyMM(mvpMatrix, 0, projMatrixTemp, 0, modelMatrix, 0);

				bglayer[0].draw(mvpMatrix);
			}
		
			// MainActivity.isEnabled is a static flag that gates the automatic sway. At 0.5 per
			// frame and at most about 400 frames in 10 seconds, autoAngle moves by up to about 200
			// before the direction flips.
			if (MainActivity.isEnabled) {
				// Reverse the automatic sway direction every 10 seconds
				if (System.currentTimeMillis() - lastSwitchTime > 10000) {
					autoSpeedSign = -autoSpeedSign;
					lastSwitchTime = System.currentTimeMillis();
				}
				
				autoAngle += (float) (autoSpeedSign * autoSpeed);
			}
			
			drawLayers(pitch, pitch, pitch, roll + autoAngle, 0);
		}
		
		// glReadPixels runs after this frame's drawing and before the buffer swap, so the capture
		// shows the frame just drawn.
		if (screenshotRequested) {
			screenshotRequested = false;
			saveScreenshot(screenWidth, screenHeight);
		}
		
		// The reload runs after drawing, so its result first appears on the next frame.
		if (reloadRequested) {
			reloadRequested = false;
			loadStyle(currentStyle);
		}	
		
	}

	private float[] sensorAngles = new float[4];

	private long lastFrameTime;

	/**
	 * Setting paused stops scene drawing on the next frame. Outside preview, the sensor is also
	 * released, which stops tilt updates until onResume registers it again.
	 */
	public void onPause() {
		paused = true;
		if (useGyro) {
			if (gyroListener != null)
				gyroListener.unregisterSensors();
		}
		else {
			if (sensorManager != null)
				sensorManager.unregisterListener(this);
		}
	}

	/**
	 * The accelerometer is registered at the fastest rate; the low-pass filter smooths the
	 * resulting stream of events.
	 */
	public void onResume() {
		
		paused = false;

		if (useGyro) {
			gyroListener = new GyroscopeListener(sensorManager);
			gyroListener.registerSensors();
		}
		else {
			if (sensorManager != null)
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	/**
	 * The lists are cleared in place rather than replaced, so any holder of these list objects
	 * sees the change. defaultPoints always restarts with one point at the origin.
	 */
	private void resetPoints() {
		if (glitterPoints != null)
			glitterPoints.clear();
		else 
			glitterPoints = new ArrayList<PointSource>();

		if (redPoints != null)
			redPoints.clear();
		else 
			redPoints = new ArrayList<PointSource>();

		if (sparklePoints != null)
			sparklePoints.clear();
		else 
			sparklePoints = new ArrayList<PointSource>();

		if (defaultPoints != null)
			defaultPoints.clear();
		else 
			defaultPoints = new ArrayList<PointSource>();
		
		defaultPoints.add(new PointSource(0, 0));
	}

	// Collects points from white (and red) pixels of the mask bitmap
	public ArrayList<PointSource> extractPoints(Context context, Bitmap bmp) {
		PointSource lastPoint = new PointSource(0 , 0);
		ArrayList<PointSource> targetList = new ArrayList<PointSource>();
		
		if (bmp == null)
			return new ArrayList<PointSource>();
		
		// Calling resetPoints empties the shared point lists that createLayers later passes to the
		// layers.
		resetPoints();
		
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int pixels[] = new int[width * height];

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		int color;
		
		Random random = new Random();
		
		// Together with the point added by resetPoints, defaultPoints starts each scan with two
		// origin points.
		defaultPoints.add(new PointSource(0, 0));
		
		for (int j = 0; j < pixels.length; j++) {
			color = pixels[j];
			
			int x = (j % width);
			int y = (j / width);

			
			if (autoDetectEnabled) {
				// A fresh step from 4 to 19 is drawn for every pixel, so a white pixel is kept
				// only when both of its coordinates are multiples of its own random step, which
				// gives a sparse, irregular sample.
				int step = random.nextInt(16) + 4;

				if (color == Color.WHITE && x % step == 0 && y % step == 0) {
					float mx = ((float)x) / width;
					float my =((float) y) / height;
					// Among the kept pixels, those whose coordinates are both multiples of 4 go to
					// glitterPoints and the others go to sparklePoints.
					if (x % 4 == 0 && y % 4 == 0)
						glitterPoints.add(new PointSource(mx, my));
					else
						sparklePoints.add(new PointSource(mx, my));
				}		
				if (color == Color.WHITE) {
					// wideStep ranges from 20 to 95. Steps of 6, 12 or 18 send the point to
					// redPoints, and any other step sends it to defaultPoints.
					int wideStep = step * 5;

					if (x % wideStep == 0 && y % wideStep == 0) {
						float mx = ((float)x) / width;
						float my =((float) y) / height;
						targetList = defaultPoints;
						if (step % 6 == 0)
							targetList = redPoints;

						lastPoint = new PointSource(mx, my);
					}
				}
			}
			else {
				// Without auto-detect, every white pixel is kept: those at even x and even y, a
				// quarter of the grid, go to sparklePoints and the rest go to glitterPoints.
				if (color == Color.WHITE) {
					ArrayList<PointSource> target = glitterPoints;
					if (x % 2 == 0 && y % 2 == 0)
						target = sparklePoints;
						
					target.add(new PointSource(((float)x) / width, ((float) y) / height));
				}
				
				if (color == Color.RED) {
					targetList = redPoints;
					lastPoint = new PointSource(((float)x) / width, ((float) y) / height);
				}
			}
			// Each chosen point is added once, to the list chosen with it.
			if (lastPoint != null)
				targetList.add(lastPoint);
			// Clearing lastPoint after each pixel means a later pixel adds a point only if it
			// chose one itself.
			lastPoint = null;
		}

		try {
			// The caller's bitmap is recycled here, so the imgMask field afterwards refers to a
			// bitmap that can no longer be drawn or read.
			bmp.recycle();
		} catch (Exception e) {
		}

		// The glitterPoints field itself is returned, so maskPoints and that field are the same
		// list, and the next resetPoints clears both.
		return glitterPoints;
	}


	private ThemeLoadedListener themeLoadedListener;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every branch here only updates fields and sets flags; the actual reload happens in
		// onDrawFrame on the GL thread. The LIQUID_GOLD and RAINBOW defaults apply only when the
		// key is absent.
		if (key.equals("key_style_enum") && isPreview == false) {
			String prefStyle = prefs.getString("key_style_enum", WallpaperMode.LIQUID_GOLD.name());
			currentStyle = WallpaperMode.valueOf(prefStyle);
			styleChanged = true;
		}
		if (key.equals("key_style_p_enum")) {
			String prefStyle = prefs.getString("key_style_p_enum", WallpaperMode.RAINBOW.name());
			currentStyle = WallpaperMode.valueOf(prefStyle);
			patternStyleChanged = true;
		}
		
		// key_style_enum stays unset until the first Set; the glitter keys then fall back to CUSTOM,
		// as onSurfaceCreated does, since loadStyle loads no image for any other style.
		if (key.equals("glitter_density")) {
			String prefStyle = prefs.getString("key_style_enum", WallpaperMode.CUSTOM.name());
			currentStyle = WallpaperMode.valueOf(prefStyle);
			styleChanged = true;
		}

		if (key.equals("key_glitter_auto_density") || key.equals("key_autodetect_enabled") || key.equals("key_autodetect_invert_enabled") || key.equals("key_autodetect_texture_enabled")
				|| key.equals("key_initials_enabled") || key.equals("key_glitter_texture_opacity")) {

			autoDetectEnabled = prefs.getBoolean("key_autodetect_enabled", false);
			autoDetectInvert = prefs.getBoolean("key_autodetect_invert_enabled", false);
			autoDetectTexture = prefs.getBoolean("key_autodetect_texture_enabled", false);
			
			 styleChanged = true;
		}
		if (key.equals("key_glitter_auto_density_preview") || key.equals("key_autodetec_enabled_preview") || key.equals("key_autodetect_invert_enabled_preview")
				|| key.equals("key_autodetect_texture_enabled_preview") || key.equals("key_initials_enabled_preview") || key.equals("key_glitter_texture_opacity_preview")) {

			// The preview settings are read from their own keys, and auto-detect defaults to true
			// here, unlike the wallpaper keys, which default to false.
			autoDetectEnabled = prefs.getBoolean("key_autodetec_enabled_preview", true);
			autoDetectInvert = prefs.getBoolean("key_autodetect_invert_enabled_preview", false);
			autoDetectTexture = prefs.getBoolean("key_autodetect_texture_enabled_preview", false);

			patternStyleChanged = true;
		}

		if (key.equals("glitter_density")) {
			String prefStyle = prefs.getString("key_style_enum", WallpaperMode.CUSTOM.name());
			currentStyle = WallpaperMode.valueOf(prefStyle);
			styleChanged = true;
		}
		if (key.equals("glitter_size")) {
			String prefStyle = prefs.getString("key_style_enum", WallpaperMode.CUSTOM.name());
			currentStyle = WallpaperMode.valueOf(prefStyle);
			styleChanged = true;
		}
		
		if (key.equals("glitter_speed")) {
			String prefStyle = prefs.getString("key_style_enum", WallpaperMode.CUSTOM.name());
			currentStyle = WallpaperMode.valueOf(prefStyle);
			styleChanged = true;
		}
		
		if (key.equals("parallax_enabled")) {
			// Parallax takes effect on the next frame without any reload, because onDrawFrame
			// reads the field directly.
			parallaxEnabled = prefs.getBoolean("parallax_enabled", true);
		}
	}

	public void setThemeLoadedListener(ThemeLoadedListener listener) {
		this.themeLoadedListener = listener;
	}
	
	ScreenshotListener screenshotListener;

	public void setScreenshotListener(ScreenshotListener screenshotListener) {
		this.screenshotListener = screenshotListener;
	}

	/**
	 * Setting paused stops drawing outside preview. Dropping the theme listener means a later
	 * loadStyle notifies no one.
	 */
	public void releaseBitmaps() {
		paused = true;
		if (imgBg != null) {
			imgBg.recycle();
			imgBg = null;
		}
		if (imgMask != null) {
			imgMask.recycle();
			imgMask = null;
		}

		if (themeLoadedListener != null)
			themeLoadedListener = null;
	}
	
	private void saveScreenshot(int width, int height) {
		// Two full-screen int arrays are allocated: at 1080x1920 that is 2,073,600 ints, about 8.3
		// MB, each.
		int b[] = new int[width * height];
		int bt[] = new int[width * height];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);

		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

		// Swap red and blue channels and flip the image vertically
		 for (int i = 0, k = 0; i < height; i++, k++) {
	            for (int j = 0; j < width; j++) {
	            	int pix = b[i * width + j];
	                int pb = (pix >> 16) & 0xff;
	                int pr = (pix << 16) & 0x00ff0000;
	                // For example, 0xFF112233 becomes 0xFF332211: alpha and green are kept while
	                // the two outer bytes trade places. Source row i is written to row height - 1
	                // - i, because GL rows start at the bottom.
	                int pix1 = (pix & 0xff00ff00) | pr | pb;
	                bt[(height - k - 1) * width + j] = pix1;
	            }
	        }
		Bitmap bitmap = 
                Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
		
		// A registered listener takes ownership of the bitmap, and it is not recycled here.
		// Otherwise the bitmap is written as a JPEG at quality 90 and then recycled: the private
		// target is always .p/saved.jpg, overwritten each time, and the public target is
		// Pictures/Glitzy with a per-second time stamp in the name.
		if (screenshotListener != null)
			screenshotListener.onBitmapReady(bitmap);
		else {
			File folder;
			String fileName;
			if (saveToPrivate) {
				folder = new File(context.getExternalFilesDir(null), ".p");
				fileName = "saved.jpg";
			}
			else {
				folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Glitzy");
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				fileName = "glitzy" + timeStamp + ".jpg"; 
			}
			folder.mkdirs();
			File file = new File(folder, fileName);
			try {
			    FileOutputStream out = new FileOutputStream(file);
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			    out.flush();
			    out.close();
			    bitmap.recycle();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * onBitmapReady is called on the GL thread from onDrawFrame.
	 */
	public interface ScreenshotListener {
		public void onBitmapReady(Bitmap bitmap);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events reach the tilt logic; events from any other sensor type are
		// ignored.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			handleSensorEvent(event);
		}
		
	}

}
