/*
 * Receives events from the gravity or accelerometer sensor and stores the x and y components
 * rotated into the current display orientation in the helper's deviceGravity. The z component is
 * stored as is. Writes happen under helper.sensorLock, which pairs with getDeviceRotation.
 * Accuracy changes are ignored.
 */
package com.renvivel.perfectlib.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

/**
 * @hide
 */
final class SensorOrientationListener implements SensorEventListener {
    /**
     * The LivePreviewHelper whose sensorLock, windowManager and deviceGravity this listener uses.
     */
    private LivePreviewHelper helper;

    SensorOrientationListener(LivePreviewHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Maps the sensor values into the current display orientation.
        synchronized (helper.sensorLock) {
            // Example: with the display at ROTATION_90, raw (x=0, y=9.8, z=0.5) is stored as
            // (-9.8, 0, 0.5). If the rotation matches none of the four cases, nothing is written
            // and the previous values remain.
            switch (helper.windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0: // PORTRAIT
                    helper.deviceGravity[0] = event.values[0];
                    helper.deviceGravity[1] = event.values[1];
                    helper.deviceGravity[2] = event.values[2];
                    break;
                case Surface.ROTATION_90: // LANDSCAPE
                    helper.deviceGravity[0] = -event.values[1];
                    helper.deviceGravity[1] = event.values[0];
                    helper.deviceGravity[2] = event.values[2];
                    break;
                case Surface.ROTATION_180: // PORTRAIT REVERSED
                    helper.deviceGravity[0] = -event.values[0];
                    helper.deviceGravity[1] = -event.values[1];
                    helper.deviceGravity[2] = event.values[2];
                    break;
                case Surface.ROTATION_270: // LANDSCAPE REVERSED
                    helper.deviceGravity[0] = event.values[1];
                    helper.deviceGravity[1] = -event.values[0];
                    helper.deviceGravity[2] = event.values[2];
                    break;
            }
        }
    }
}
