/*
 * Wires a DownloadTask into the handle API. FileDownloader collects the settings, builds the task,
 * wraps it in a FileDownloadHandle and starts that on the manager in one call. The handle chains
 * the manager's download future into its own shared future, optionally through an unzip step, and
 * passes on the task's progress and cancellation. These handles use the NULL key, so none of them
 * is put in the holder.
 */
package com.renvivel.common.network;

import android.os.Process;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.downloader.UnzipHelper;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.net.URI;
import java.util.Objects;

/**
 * Builders of downloads that hand back a {@link DownloadHandle}.
 */
public final class DownloadTaskHelper {
    private DownloadTaskHelper() {
    }

    /**
     * Downloads one URI to a file, and optionally unzips that file into a folder: then the zip is
     * deleted and the result is the folder.
     */
    public static final class FileDownloader {
        /**
         * The URI and destination must be set before startDownload, which throws
         * NullPointerException for either one left null.
         */
        private URI uri;
        private File destination;
        private File unzipFolder;
        private DownloadStateMonitor monitor = DownloadStateMonitor.NOP;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;

        public FileDownloader setURI(URI uri) {
            this.uri = Objects.requireNonNull(uri);
            return this;
        }

        public FileDownloader setDestination(File destination) {
            this.destination = Objects.requireNonNull(destination);
            return this;
        }

        public FileDownloader setWithUnZip(File unzipFolder) {
            this.unzipFolder = Objects.requireNonNull(unzipFolder);
            return this;
        }

        public FileDownloader setMonitor(DownloadStateMonitor monitor) {
            this.monitor = Objects.requireNonNull(monitor);
            return this;
        }

        public FileDownloader setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = Objects.requireNonNull(priority);
            return this;
        }

        public FileDownloader setThreadPriority(int threadPriority) {
            this.threadPriority = threadPriority;
            return this;
        }

        /**
         * Queues the download on the manager and returns its handle.
         */
        public DownloadHandle startDownload(NetworkTaskManager manager) {
            // No key is set, so the task keeps the NULL key.
            final DownloadTask task = new DownloadTask.Builder(Objects.requireNonNull(uri, "uri can't be null"),
                    Objects.requireNonNull(destination, "destination can't be null"))
                    .setPriority(priority)
                    .setThreadPriority(threadPriority)
                    .setMonitor(monitor)
                    .build();
            // The handle's file is the unzip folder when unzipping, otherwise the downloaded file,
            // so getFile names what the caller ends up with.
            final FileDownloadHandle handle = new FileDownloadHandle(task, unzipFolder != null ? unzipFolder : destination, unzipFolder != null);
            handle.start(manager);
            return handle;
        }
    }

    private static final class FileDownloadHandle extends BaseDownloadHandle {
        private final DownloadTask task;
        private final boolean unzip;

        FileDownloadHandle(DownloadTask task, File file, boolean unzip) {
            super(DownloadKey.NULL, file);
            this.task = task;
            this.unzip = unzip;
            // The task's progress callbacks feed the handle's consumers directly, on the
            // downloading thread.
            task.addProgressCallback(this::publishProgress);
        }

        @Override
        public void start(NetworkTaskManager manager) {
            ListenableFuture<File> result = manager.downloadFuture(task);
            if (unzip) {
                // The unzip runs on the thread that completes the download future, which is the
                // worker that ran the download.
                result = Futures.transform(result, zip -> {
                    try {
                        UnzipHelper.unzip(zip, getFile());
                        return getFile();
                    } catch (Exception e) {
                        // A failed unzip removes any partly written folder and fails the result
                        // with the cause, unwrapped.
                        FileUtils.deleteRecursive(getFile());
                        throw Unchecked.of(e);
                    } finally {
                        // The downloaded zip is deleted whether the unzip worked or not.
                        FileUtils.deleteRecursive(zip);
                    }
                }, CallingThread.ANY);
            }
            // Linking the shared future to the chain makes a failure or cancellation of the
            // download reach every view of the handle.
            getFuture().setFuture(result);
        }

        @Override
        public double getProgress() {
            // The progress is the task's own, so it covers the download only and not the unzip.
            return task.getProgress();
        }

        /**
         * Cancelling the handle cancels the download.
         */
        @Override
        public boolean cancel() {
            // The task is cancelled first, so its read loop stops; the result comes from
            // cancelling the handle's future, and the task's own result is ignored.
            task.cancel(false);
            return super.cancel();
        }
    }
}
