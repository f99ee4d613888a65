/*
 * Gives a photo its own makeup pipeline, sized to the photo, that a VtoApplier works through. The
 * pipeline's GL tasks go to one private thread instead of a camera's GL thread.
 */
package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.makeupcam.camera.GPUImageFilterBuilder;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A photo that a {@link VtoApplier} applies makeup to, through a makeup pipeline of its own whose
 * GL work runs on the photo's thread.
 */
public final class PhotoMakeup implements ApplierTarget {
    final Bitmap photo;
    final CompositeDisposable taskDisposables = new CompositeDisposable();
    /**
     * A single thread runs GL tasks one at a time in the order they were submitted. It is a daemon
     * thread, so it doesn't keep the process alive.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "PhotoMakeup");
        thread.setDaemon(true);
        return thread;
    });
    final com.renvivel.perfectlib.makeupcam.camera.MakeupCam pipeline;

    PhotoMakeup(Bitmap photo) {
        this.photo = photo;
        pipeline = new com.renvivel.perfectlib.makeupcam.camera.MakeupCam(new BaseVenus(), new GPUImageRenderer(),
                GPUImageFilterBuilder.createFilter(photo.getWidth(), photo.getHeight()), PerfectLib.photoMakeupParams, false, null) {
            // Every GL task of the pipeline goes through this override to the photo's own thread.
            @Override
            public void runOnGLThread(Runnable task) {
                glThread.execute(task);
            }
        };
    }
}
