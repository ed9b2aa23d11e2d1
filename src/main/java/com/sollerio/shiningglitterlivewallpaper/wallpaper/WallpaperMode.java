package com.sollerio.shiningglitterlivewallpaper.wallpaper;

/**
 * Wallpaper styles, stored by name under "key_style_enum".
 */
public enum WallpaperMode {
    CUSTOM,
    DOWNLOADED,
    LIQUID_GOLD,
    RAINBOW
}
