package com.renvivel.perfectlib.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.perfectlib.AccessoryCamWrapper;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

/**
 * Base for a camera that renders makeup through a GPUImage renderer; subclasses decide how work
 * reaches the GL thread through runOnGLThread.
 */
public abstract class MakeupCam implements GpuRendererProvider {

    private final GPUImageRenderer renderer;
    private final CLMakeupLiveFilter makeupFilter;
    private final LiveMakeupCtrl liveMakeupCtrl;
    private final ApplyEffectCtrl applyEffectCtrl;

    /**
     * Constructor
     *
     * @param venus      The venus engine
     * @param renderer   Renderer returned by {@link #getGPUImageRender()}.
     * @param filter     {@link CLMakeupLiveFilter} returned by {@link #getFilter()}.
     * @param params     Effect parameters
     * @param networking Passed on to the {@link LiveMakeupCtrl}.
     * @param cameraCtrl Accessory camera wrapper passed on to the {@link LiveMakeupCtrl}.
     */
    public MakeupCam(final BaseVenus venus,
                     final GPUImageRenderer renderer,
                     final CLMakeupLiveFilter filter,
                     final ApplyEffectParams params,
                     final boolean networking,
                     final AccessoryCamWrapper cameraCtrl) {
        this.renderer = renderer;
        this.makeupFilter = filter;

        // The controller gets this instance before any subclass constructor body has run, so it
        // sees subclass fields still unset.
        liveMakeupCtrl = new LiveMakeupCtrl(this, venus, filter, params, networking, cameraCtrl);
        // Fixed at construction: the controller's ApplyEffectCtrl is read once here, and later
        // calls to getApplyEffectCtrl return this same reference.
        applyEffectCtrl = liveMakeupCtrl.getApplyEffectCtrl();
    }

    public ListenableFuture<ApplyEffectCtrl.Configuration> applyConfiguration(final ApplyEffectCtrl.Configuration configuration) {
        return applyConfiguration(null, configuration);
    }

    /**
     * Apply a configuration into the MakeupCam.
     * configuration.configure() will be called in gl thread.
     *
     * @param configuration New makeup configuration
     * @return {@link ListenableFuture} for the result of {@link Callable ApplyEffectCtrl.Configuration}
     * Result will be the same as the configuration that you set.
     */
    public ListenableFuture<ApplyEffectCtrl.Configuration> applyConfiguration(final Class<?> caller,
                                                                              final ApplyEffectCtrl.Configuration configuration) {
        // The Guava task records the result or any exception thrown by configure(), so a failure
        // shows up through the returned future, not at this call.
        final ListenableFutureTask<ApplyEffectCtrl.Configuration> futureTask = ListenableFutureTask.create(newConfigurationCallable(configuration));
        runOnGLThread(futureTask);
        // Returned at once; it completes only when runOnGLThread actually runs the task.
        return futureTask;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public GPUImageFilter getFilter() {
        return makeupFilter;
    }

    @Override
    public GPUImageRenderer getGPUImageRender() {
        return renderer;
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    /**
     * Implementations must run the task on the GL thread. A task that is dropped leaves its
     * applyConfiguration future pending forever.
     */
    public abstract void runOnGLThread(Runnable task);

    /**
     * Wraps {@link ApplyEffectCtrl.Configuration#configure()} into a callable returning the configuration.
     *
     * @param configuration configuration object to be executed
     * @return Callable function
     */
    public Callable<ApplyEffectCtrl.Configuration> newConfigurationCallable(final ApplyEffectCtrl.Configuration configuration) {
        // Returns the same instance it was given, so the future's value is always the argument.
        return () -> {
            configuration.configure();
            return configuration;
        };
    }
}
