package com.sollerio.shiningglitterlivewallpaper.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Settings, paths and bitmap helpers shared by the screens and the renderers. Settings live in the
 * default SharedPreferences, under the keys that the renderers read and listen to.
 */
public class WallpaperUtils {
    /**
     * The app's files folder, absolute, without a trailing slash. Set by the constructor.
     */
    public static String dataDir;

    private static Context context;
    private static boolean batteryRequested = false;

    public WallpaperUtils(Context context) {
        WallpaperUtils.context = context.getApplicationContext();
        dataDir = context.getFilesDir().getAbsolutePath();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getGlitterSpeed() {
        return prefs().getInt("glitter_speed", -15);
    }

    public static void setGlitterSpeed(int speed) {
        prefs().edit().putInt("glitter_speed", speed).apply();
    }

    public static int getGlitterSize() {
        return prefs().getInt("glitter_size", 0);
    }

    public static void setGlitterSize(int size) {
        prefs().edit().putInt("glitter_size", size).apply();
    }

    public static void setGlitterDensity(int density) {
        prefs().edit().putInt("glitter_density", density).apply();
    }

    /**
     * The density seek bar's progress. The default 18 maps to density 0.
     */
    public static int getGlitterDensityProgress() {
        return prefs().getInt("glitter_density_progress", 18);
    }

    public static void setGlitterDensityProgress(int progress) {
        prefs().edit().putInt("glitter_density_progress", progress).apply();
    }

    public static boolean isParallaxEnabled() {
        return prefs().getBoolean("parallax_enabled", true);
    }

    public static void setParallaxEnabled(boolean enabled) {
        prefs().edit().putBoolean("parallax_enabled", enabled).apply();
    }

    public static void setStyle(String style) {
        prefs().edit().putString("key_style_enum", style).apply();
    }

    /**
     * True once Data.zip has been unpacked into dataDir.
     */
    public static boolean isSaveData() {
        return prefs().getBoolean("save_data", false);
    }

    public static void setSaveData(boolean saved) {
        prefs().edit().putBoolean("save_data", saved).apply();
    }

    public static int getRate() {
        return prefs().getInt("rate", 0);
    }

    public static void setRate(int rate) {
        prefs().edit().putInt("rate", rate).apply();
    }

    public static boolean isNotificationEnabled() {
        return prefs().getBoolean("notification_enabled", false);
    }

    public static void setNotificationEnabled(boolean enabled) {
        prefs().edit().putBoolean("notification_enabled", enabled).apply();
    }

    /**
     * The image behind the live wallpaper, or "" when none was set.
     */
    public static String getBackgroundImage() {
        return prefs().getString("background_image", "");
    }

    public static void setBackgroundImage(String path) {
        prefs().edit().putString("background_image", path).apply();
    }

    /**
     * The stored background image, else a path under dataDir that holds no image, so the renderer
     * falls back to its bundled background.
     */
    public static String getDefaultWallpaperPath() {
        String path = getBackgroundImage();
        return path.isEmpty() ? dataDir + "/default.jpg" : path;
    }

    /**
     * The file's name: the key of the database rows and of the "iNm" extras.
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Maps value from 0..max onto from..to.
     */
    public static float interpolate(float max, float value, float from, float to) {
        return from + (to - from) * value / max;
    }

    /**
     * Scales with the aspect kept so that the result covers width x height. The result is mutable,
     * so callers may draw into it.
     */
    public static Bitmap scaleBitmapToFill(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // At the same size createScaledBitmap hands back the (decoded, immutable) source itself.
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * True for no bitmap or one whose every pixel is transparent.
     */
    public static boolean isBlank(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if ((pixel >>> 24) != 0) {
                return false;
            }
        }
        return true;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The view as drawn, in a bitmap of its size.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap decodeBitmapFromUri(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * A file Uri's path, a content Uri's MediaStore DATA column, else null.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Turns the bitmap upright by the image's EXIF orientation.
     */
    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * dataDir/flare/name when that file exists, else null.
     */
    public static String getFlareImagePath(String name) {
        File file = new File(dataDir, "flare/" + name);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * True when all the permissions are granted; otherwise requests them with the code.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Tells that the permission is needed and offers the app's settings screen.
     */
    public static void showPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Permission required")
                .setMessage("This permission is needed for this feature. Please allow it in the app's settings.")
                .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * True when the app is exempt from battery optimisation. Otherwise the first call asks the
     * system with the request code and answers false; later calls answer true.
     */
    public static boolean ensureBatteryUnrestricted(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || batteryRequested) {
            return true;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return true;
        }
        batteryRequested = true;
        activity.startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
        return false;
    }
}
