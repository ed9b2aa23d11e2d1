/*
 * Keeps the shared rotation matrix current from the rotation-vector sensor. Each event rewrites
 * the matrix under the lock that BaseSensorListener's readers also take, so a copy never sees a
 * half-written matrix.
 */
package com.sollerio.shiningglitterlivewallpaper.wallpaper.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Follows the rotation-vector sensor, which fuses the gyroscope with the other motion sensors.
 */
public class GyroscopeListener extends BaseSensorListener {

    public GyroscopeListener(SensorManager sensorManager) {
        super(sensorManager);
    }

    @Override
    public void registerSensors() {
        // Game rate sends events often enough for smooth tilt effects.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (current) {
            // The matrix has 16 entries, so a 4 x 4 rotation matrix is written in place.
            SensorManager.getRotationMatrixFromVector(current.rotationMatrix, event.values);
        }
    }

    /**
     * Accuracy changes are ignored; only the rotation values matter here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
