/*
 * Works out how a live camera preview must be rotated and flipped, and which way the device is
 * held. onCameraOpened stores the camera facing, sensor orientation and preview size.
 * applyOnPreview must then run to derive screenRotation, cameraRotation, gpuRotation and the two
 * flip flags from those values and the current display. onResume and onPause register and
 * unregister a SensorOrientationListener, which writes deviceGravity under sensorLock.
 * getDeviceRotation reads deviceGravity under the same lock. The fields are volatile so getters on
 * other threads see the latest values.
 */
package com.renvivel.perfectlib.core;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.cyberlink.clgpuimage.Rotation;
import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;

import java.util.Objects;

/** @hide */
public final class LivePreviewHelper {

    private volatile int     cameraOrientation;
    private volatile int     cameraRotation;
    private volatile int     screenRotation;
    private volatile boolean frontCamera;
    private volatile boolean horizontalFlip;
    private volatile boolean verticalFlip;
    private volatile int     previewWidth;
    private volatile int     previewHeight;
    private volatile Rotation gpuRotation;

    /**
     * Both fields are package-private so SensorOrientationListener can write them. Both sides hold
     * sensorLock, so getDeviceRotation never reads a partly updated triple.
     */
    final Object sensorLock = new Object();
    final float[] deviceGravity = new float[]{ 0f, 0f, 0f };

    final WindowManager windowManager;
    private final SensorEventListener sensorListener = new SensorOrientationListener(this);
    private final SensorManager       sensorManager  = (SensorManager) PfCommons.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor              orientationSensor;

    public LivePreviewHelper() {
        // The gravity sensor is preferred, and the accelerometer is the fallback. If neither
        // exists, orientationSensor stays null, so onResume registers nothing and
        // getDeviceRotation always returns 90.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        orientationSensor = sensor;
        if (orientationSensor == null) {
            Log.e("LivePreviewHelper", "sensor is null");
        }
        windowManager = (WindowManager) Objects.requireNonNull(PfCommons.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE), "Can't get WINDOW_SERVICE.");
    }

    public final void applyOnPreview() {
        // Converts the Surface rotation constant to degrees. Any value other than 90, 180 or 270
        // counts as 0.
        int surfaceRotation = windowManager.getDefaultDisplay().getRotation();
        switch (surfaceRotation) {
            case Surface.ROTATION_90:  surfaceRotation = 90;  break;
            case Surface.ROTATION_180: surfaceRotation = 180; break;
            case Surface.ROTATION_270: surfaceRotation = 270; break;
            default:                   surfaceRotation = 0;   break;
        }

        screenRotation = surfaceRotation;
        if (frontCamera) {
            // Front camera: the result is the mirrored angle of cameraOrientation plus screen
            // rotation. For example, orientation 270 with screen 0 gives 270 and then 90, and
            // orientation 270 with screen 90 gives 0 and then 0. Back camera example: orientation
            // 90 with screen 270 gives (90-270+360)%360 = 180.
            cameraRotation = (cameraOrientation + screenRotation) % 360;
            cameraRotation = (360 - cameraRotation) % 360;
        } else {
            cameraRotation = (cameraOrientation - screenRotation + 360) % 360;
        }

        // cameraRotation is always a multiple of 90 when its inputs are. 0, or any other value,
        // maps to Rotation.NORMAL.
        switch (cameraRotation) {
            case 90:  gpuRotation = Rotation.ROTATION_90; break;
            case 270: gpuRotation = Rotation.ROTATION_270;break;
            case 180: gpuRotation = Rotation.ROTATION_180;break;
            default:  gpuRotation = Rotation.NORMAL;      break;
        }

        boolean isLandscape =
                PfCommons.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // surfaceRotation is reused to hold (cameraOrientation + display degrees) % 180. This is 0
        // or 90 for right-angle inputs. For example, orientation 90 with screen 90 gives 0.
        surfaceRotation = (cameraOrientation + surfaceRotation) % 180;
        if (!frontCamera) {
            // The test is true for landscape with a sum of 0, or portrait with a non-zero sum. For
            // the back camera, both axes flip or neither does. Example: portrait, orientation 90,
            // screen 0 gives a sum of 90, so both flags are true.
            if ((isLandscape && surfaceRotation == 0) || (!isLandscape && surfaceRotation != 0)) {
                if (isLandscape) {
                    horizontalFlip = false;
                    verticalFlip   = false;
                } else {
                    horizontalFlip = true;
                    verticalFlip   = true;
                }
            } else {
                if (isLandscape) {
                    horizontalFlip = true;
                    verticalFlip   = true;
                } else {
                    horizontalFlip = false;
                    verticalFlip   = false;
                }
            }
        } else {
            // For the front camera, exactly one axis is always flipped. The test only chooses
            // whether it is the horizontal or the vertical axis.
            if ((isLandscape && surfaceRotation == 0) || (!isLandscape && surfaceRotation != 0)) {
                if (isLandscape) {
                    horizontalFlip = true;
                    verticalFlip   = false;
                } else {
                    horizontalFlip = false;
                    verticalFlip   = true;
                }
            } else {
                if (isLandscape) {
                    horizontalFlip = false;
                    verticalFlip   = true;
                } else {
                    horizontalFlip = true;
                    verticalFlip   = false;
                }
            }
        }
    }

    public final boolean flipHorizontal() {
        return horizontalFlip;
    }

    public final boolean flipVertical() {
        return verticalFlip;
    }

    public final int getCameraOrientation() {
        return cameraOrientation;
    }

    public final int getCameraRotation() {
        return cameraRotation;
    }

    /**
     * Returns 90 when there is no sensor, when all three components are below 0.01 (as before the
     * first event, since deviceGravity starts at zero), or when the z component is above 9.2.
     * Otherwise the result is cameraRotation adjusted for how the device is held, modulo 360.
     */
    public final int getDeviceRotation() {
        synchronized (sensorLock) {
            final float[] gravity = deviceGravity;
            final Sensor sensor = orientationSensor;
            if (sensor == null || // if there no any sensors. Then, default = 90.
                    (Math.abs(gravity[0]) < 0.01 && Math.abs(gravity[1]) < 0.01 && Math.abs(gravity[2]) < 0.01)/*Simple invalid data checking.*/ ||
                    Math.abs(gravity[2]) > 9.2f) { // Gravity almost fully along z: the device is lying flat.
                return 90;
            }

            // Landscape requires |x| to exceed |y| by more than 3. For example, x=9, y=2 counts as
            // landscape, while x=4, y=2 counts as portrait. With cameraRotation 90 and x>0 in
            // landscape, the result is (90+270)%360 = 0.
            if (Math.abs(gravity[0]) > Math.abs(gravity[1])/*Landscape model*/ + 3) {
                // Landscape
                /*
                 *   y
                 *   |  / x
                 *   | /
                 *   ---- z
                 */
                if (gravity[0] > 0) {
                    return (cameraRotation + 270) % 360;
                } else {
                    return (cameraRotation + 90) % 360;
                }
            } else {
                // Portrait
                if (gravity[1] > 0) {
                    return cameraRotation;
                } else {
                    return (cameraRotation + 180) % 360;
                }
            }
        }
    }

    public final Rotation getGpuRotation() {
        return gpuRotation;
    }

    public final int getPreviewHeight() {
        return previewHeight;
    }

    public final int getPreviewWidth() {
        return previewWidth;
    }

    public final int getScreenRotation() {
        return screenRotation;
    }

    public final boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Only stores the values. applyOnPreview must run afterwards for the rotation and flip getters
     * to reflect them.
     */
    public final void onCameraOpened(boolean frontCamera, int cameraOrientation, int width, int height) {
        this.frontCamera = frontCamera;
        this.cameraOrientation = cameraOrientation;
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public final void onPause() {
        // Errors from the sensor service are logged and swallowed, so onPause never throws.
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception ex) {
            Log.e("LivePreviewHelper", "onPause", ex);
        }
    }

    public final void onResume() {
        try {
            Sensor sensor = orientationSensor;
            if (sensor != null) {
                // Registration is skipped when no suitable sensor was found. Events arrive at
                // SENSOR_DELAY_UI rate.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception ex) {
            Log.e("LivePreviewHelper", "onResume", ex);
        }
    }
}
