package com.sollerio.shiningglitterlivewallpaper.wallpaper.sensor;

import android.opengl.Matrix;

/**
 * A device rotation, as a 4 x 4 rotation matrix. It starts as the identity.
 */
public class SensorState {
    public final float[] rotationMatrix = new float[16];

    public SensorState() {
        Matrix.setIdentityM(rotationMatrix, 0);
    }
}
