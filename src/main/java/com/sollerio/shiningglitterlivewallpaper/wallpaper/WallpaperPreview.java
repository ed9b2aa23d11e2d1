package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The live preview on the set-wallpaper screen: a GL ES 2 view drawn by a preview renderer.
 */
public class WallpaperPreview extends GLSurfaceView {
    public GlitterWallpaperRenderer renderer;

    public WallpaperPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setEGLContextClientVersion(2);
        renderer = new GlitterWallpaperRenderer(context, true);
        setRenderer(renderer);
    }

    public void resumeRendering() {
        onResume();
        renderer.onResume();
    }

    public void pauseRendering() {
        renderer.onPause();
        onPause();
    }

    public void releaseRenderer() {
        renderer.releaseBitmaps();
    }
}
