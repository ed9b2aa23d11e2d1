/*
 * Runs the live wallpaper by giving each engine its own GL ES 2 view and renderer. The service
 * sets up WallpaperUtils once; after that, each engine builds a GLSurfaceView whose holder is the
 * engine's surface and attaches the renderer to it. Visibility changes resume or pause the view
 * and the renderer together. Scroll offsets and touches go to the renderer, and destroying the
 * engine releases the renderer before ending the view's GL thread.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;

/**
 * The live wallpaper. Each engine draws with a SparkleWallpaperRenderer through a GLSurfaceView
 * that renders into the engine's surface.
 */
public class GlitterWallpaperService extends WallpaperService {

    @Override
    public void onCreate() {
        super.onCreate();
        // The renderers read WallpaperUtils.dataDir, which this sets.
        new WallpaperUtils(this);
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine gets its own surface view and renderer, so a preview engine and the
        // installed one keep separate GL contexts.
        return new GlitterEngine();
    }

    class GlitterEngine extends Engine {
        EngineSurfaceView surfaceView;
        SparkleWallpaperRenderer renderer;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            surfaceView = new EngineSurfaceView(GlitterWallpaperService.this);
            // This has to be set before setRenderer, which starts the GL thread; GLSurfaceView
            // throws if the version is set once that thread exists.
            surfaceView.setEGLContextClientVersion(2);
            // isPreview lets the renderer tell the preview engine apart from the installed one.
            renderer = new SparkleWallpaperRenderer(GlitterWallpaperService.this, isPreview());
            surfaceView.setRenderer(renderer);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // The two orders mirror each other: on show the view's GL thread restarts before the
            // renderer resumes, and on hide the renderer pauses while that thread is still
            // running.
            if (visible) {
                surfaceView.onResume();
                renderer.onResume();
            } else {
                renderer.onPause();
                surfaceView.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
            // The home-screen scroll position is passed on unchanged, after the base engine has
            // handled it.
            renderer.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            renderer.onTouch(event);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The renderer frees its resources first; detach then ends the GL thread through
            // GLSurfaceView's detach hook.
            renderer.release();
            surfaceView.detach();
        }

        /**
         * A GLSurfaceView that draws into the engine's surface instead of a window's.
         */
        class EngineSurfaceView extends GLSurfaceView {
            EngineSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView registers its surface callbacks and builds its EGL surface through
                // this holder, so drawing lands on the wallpaper surface and not on a window.
                return getSurfaceHolder();
            }

            void detach() {
                // There is no window to detach from, so this calls the protected hook directly to
                // stop rendering.
                onDetachedFromWindow();
            }
        }
    }
}
