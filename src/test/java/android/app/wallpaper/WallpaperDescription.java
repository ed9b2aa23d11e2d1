package android.app.wallpaper;

/**
 * Test-only placeholder. Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class
 * in its method signatures, but the SDK 35 android-all jar lacks it, so WallpaperManager could
 * not even be loaded. Nothing calls it.
 */
public final class WallpaperDescription {
}
