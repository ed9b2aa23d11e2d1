package com.sollerio.shiningglitterlivewallpaper.wallpaper;

/**
 * Told on the GL thread when a renderer has loaded its style.
 */
public interface ThemeLoadedListener {
    void onThemeLoaded();
}
