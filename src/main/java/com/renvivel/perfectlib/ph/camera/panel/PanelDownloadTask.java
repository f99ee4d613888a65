/*
 * Wraps the download of a look's files so that callers receive the look's metadata when it
 * finishes. Builder creates the download tasks for the metadata as soon as it is made, forwards
 * each setting to them, and build() turns them into a DownloadHandle. The finished task exposes
 * that handle as an RxJava Single or as a ListenableFuture. Both drop the download report and
 * yield the same LookMetadata object that was given to the builder.
 */
package com.renvivel.perfectlib.ph.camera.panel;

import com.renvivel.common.network.DownloadHandle;
import com.renvivel.common.network.DownloadReport;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.Configuration;
import com.renvivel.perfectlib.DownloadCacheStrategy;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.DownloadTasks;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.MoreExecutors;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

/**
 * The download of a look for the panels: its template and files, through DownloadTasks. Each
 * result is the look's metadata.
 */
public final class PanelDownloadTask {
    private final DownloadHandle handle;
    private final LookMetadata look;

    private PanelDownloadTask(DownloadHandle handle, LookMetadata look) {
        this.handle = handle;
        this.look = look;
    }

    public static Builder builder(LookMetadata look) {
        return new Builder(look);
    }

    public Single<LookMetadata> toSingle() {
        return toSingle(null, null);
    }

    public Single<LookMetadata> toSingle(Consumer<DownloadReport.ProgressReport> progressConsumer, Scheduler scheduler) {
        // The final report is discarded and the Single emits the look held by this task. A failing
        // handle reaches the subscriber as an error, never as a look.
        return handle.toSingle(progressConsumer, scheduler).map(report -> look);
    }

    public ListenableFuture<LookMetadata> toFuture(Consumer<DownloadReport.ProgressReport> progressConsumer) {
        // directExecutor runs the mapping on whichever thread completes the handle's future. That
        // suits this case, since the mapping only returns the stored look.
        return Futures.transform(handle.toFuture(progressConsumer), report -> look, MoreExecutors.directExecutor());
    }

    public static final class Builder {
        private final LookMetadata look;
        private final DownloadTasks.DefaultDownloadTasks tasks;
        private boolean downloadImages = true;

        private Builder(LookMetadata look) {
            this.look = look;
            // The tasks exist from the moment the builder is created, so every setter below
            // changes them directly.
            tasks = DownloadTasks.DefaultDownloadTasks.forMetadata(look);
        }

        public Builder setCacheStrategy(DownloadCacheStrategy cacheStrategy) {
            tasks.setCacheStrategy(cacheStrategy);
            return this;
        }

        public Builder setImageSource(Configuration.ImageSource imageSource) {
            tasks.setImageSource(imageSource);
            return this;
        }

        public Builder setTaskCancelable(DownloadTaskCancelable cancelable) {
            tasks.setCancelable(cancelable);
            return this;
        }

        public Builder setTaskPriority(NetworkTaskManager.TaskPriority priority) {
            tasks.setPriority(priority);
            return this;
        }

        public Builder setForceDownload(boolean forceDownload) {
            tasks.setForceDownload(forceDownload);
            return this;
        }

        /**
         * Without the thumbnail, icon or preview downloaded again, the image rows already stored
         * are used.
         */
        public Builder setDownloadThumbnail(boolean download) {
            // All three image setters share this one flag and AND their value into it, so once
            // false it stays false. For example, setDownloadThumbnail(false) followed by
            // setDownloadIcon(true) still leaves it false. It starts true, so images are
            // downloaded when no setter is called.
            downloadImages &= download;
            return this;
        }

        public Builder setDownloadIcon(boolean download) {
            downloadImages &= download;
            return this;
        }

        public Builder setDownloadPreview(boolean download) {
            downloadImages &= download;
            return this;
        }

        /**
         * Starts the download.
         */
        public PanelDownloadTask build() {
            // enableDbThumbnail gets the inverse of the flag. When any image setter turned
            // downloads off, it is called with true and the stored image rows are used.
            return new PanelDownloadTask(tasks.enableDbThumbnail(!downloadImages).build(), look);
        }
    }
}
