package com.sollerio.shiningglitterlivewallpaper.common;

import android.view.MotionEvent;

/**
 * Receives each touch event of a GlitterView before it paints.
 */
public interface TouchListener {
    void onTouchEvent(MotionEvent motionEvent);
}
