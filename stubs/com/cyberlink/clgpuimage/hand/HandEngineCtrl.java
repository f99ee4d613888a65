// Stand-in for the hand AR engine that HandCam and PhotoHandAr drive (native hand tracking and GL
// rendering of nails, rings and wrist objects, which can't run here).
package com.cyberlink.clgpuimage.hand;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.RingPosition;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hand AR engine (native hand tracking and GL rendering, which can't run here).
 * It tracks no hand and draws nothing: each apply runs its load task, keeps what it was given (read
 * back with {@link #getApplied}, {@link #getObjects}, {@link #getNailParameters}) and answers with
 * the frame it would draw on, unchanged.
 */
public final class HandEngineCtrl {
    private final Callable<Bitmap> frameSource;
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> objects = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object[]> applied = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile CLHandARFilter.HandARParameters nailParameters;

    /** frameSource gives the frame that the engine draws on (null before the first frame). */
    public HandEngineCtrl(Callable<Bitmap> frameSource) {
        this.frameSource = frameSource;
    }

    public void setEnabled(String feature, boolean enable) {
        if (enable) {
            enabled.add(feature);
        } else {
            enabled.remove(feature);
        }
    }

    public boolean isEnabled(String feature) {
        return enabled.contains(feature);
    }

    /** Keeps an object (a model file, a nail image) loaded into a slot of the engine. */
    public void loadObject(String slot, Object source) {
        objects.put(slot, source);
    }

    public ListenableFuture<Bitmap> applyRing(Runnable loadTask, int index, int count, boolean clearClf,
                                              float objectDistanceRatioBack, float objectDistanceRatioPalm,
                                              boolean adaptiveRotate, RingPosition ringPosition, String[] usedLooks) {
        return apply(loadTask, "ring " + ringPosition + " " + index, count, clearClf, objectDistanceRatioBack, objectDistanceRatioPalm,
                adaptiveRotate, ringPosition, Arrays.asList(usedLooks));
    }

    public ListenableFuture<Bitmap> applyWrist(Runnable loadTask, int index, int count, boolean isBaseWatch,
                                               float objectDistanceRatio, boolean isRigidBody) {
        return apply(loadTask, "wrist " + index, count, isBaseWatch, objectDistanceRatio, isRigidBody);
    }

    public ListenableFuture<Bitmap> applyNail(Runnable loadTask, CLHandARFilter.HandARParameters parameters) {
        nailParameters = parameters;
        return apply(loadTask, "nail");
    }

    /** Drops every applied object and answers with the bare frame. */
    public ListenableFuture<Bitmap> clearAllEffects() {
        objects.clear();
        applied.clear();
        nailParameters = null;
        return render();
    }

    /**
     * The arguments of each apply call still in effect, by its slot: "ring <position> <index>",
     * "wrist <index>" or "nail".
     */
    public Map<String, Object[]> getApplied() {
        synchronized (applied) {
            return new LinkedHashMap<>(applied);
        }
    }

    public Map<String, Object> getObjects() {
        synchronized (objects) {
            return new LinkedHashMap<>(objects);
        }
    }

    public CLHandARFilter.HandARParameters getNailParameters() {
        return nailParameters;
    }

    private ListenableFuture<Bitmap> apply(Runnable loadTask, String slot, Object... values) {
        try {
            if (loadTask != null) {
                loadTask.run();
            }
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
        applied.put(slot, values);
        return render();
    }

    private ListenableFuture<Bitmap> render() {
        try {
            return Futures.immediateFuture(frameSource.call());
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }
}
