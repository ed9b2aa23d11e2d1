package com.sollerio.shiningglitterlivewallpaper.wallpaper.sensor;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the latest rotation that a sensor reported. Subclasses register the sensor and update
 * {@link #current}, holding its lock while they write.
 */
public abstract class BaseSensorListener implements SensorEventListener {
    protected final SensorManager sensorManager;
    protected final SensorState current = new SensorState();

    protected BaseSensorListener(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public abstract void registerSensors();

    public abstract void unregisterSensors();

    public void copyRotation(SensorState target) {
        synchronized (current) {
            System.arraycopy(current.rotationMatrix, 0, target.rotationMatrix, 0, 16);
        }
    }

    /**
     * Fills azimuth, pitch and roll, in radians, from the latest rotation.
     */
    public void getOrientation(float[] angles) {
        synchronized (current) {
            SensorManager.getOrientation(current.rotationMatrix, angles);
        }
    }
}
