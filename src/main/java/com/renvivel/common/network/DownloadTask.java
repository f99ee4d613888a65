/*
 * Downloads one URI over HTTP into one file on whichever thread calls run, as the manager's queued
 * work does. A settable future is shared by cancel and the read loop: cancel marks it, the loop
 * checks it after each read and throws CancellationException, and run turns that into deleting the
 * file and calling onAbort. Progress is kept in a volatile field and pushed to callbacks that may
 * be added before or during the run. The builder requires the URI and destination and gives
 * defaults for the queue priority, thread priority, key and monitor.
 */
package com.renvivel.common.network;

import android.os.Process;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download of one URI to one file, run by {@link NetworkTaskManager#downloadFuture}. It
 * reports its progress as it reads, and stops at the next read when cancelled; a cancelled or
 * failed download leaves no file.
 */
public final class DownloadTask {
    private final URI uri;
    private final File destination;
    private final NetworkTaskManager.TaskPriority priority;
    private final int threadPriority;
    private final Key key;
    private final DownloadStateMonitor monitor;
    /**
     * A copy-on-write list, so callbacks added from other threads while the download runs are seen
     * without locking the read loop.
     */
    private final List<ProgressCallback> progressCallbacks = new CopyOnWriteArrayList<>();
    private final SettableFuture<File> future = SettableFuture.create();
    /**
     * Volatile, so getProgress on another thread sees the latest value written by the downloading
     * thread.
     */
    private volatile double progress;

    private DownloadTask(Builder builder) {
        this.uri = builder.uri;
        this.destination = builder.destination;
        this.priority = builder.priority;
        this.threadPriority = builder.threadPriority;
        this.key = builder.key;
        this.monitor = builder.monitor;
    }

    /**
     * Identifies a download, so that others can find it; see {@link DownloadKey}.
     */
    public interface Key {
    }

    public void addProgressCallback(ProgressCallback callback) {
        progressCallbacks.add(Objects.requireNonNull(callback));
    }

    /**
     * From 0 to 1; stays 0 while the size of the content is unknown.
     */
    public double getProgress() {
        return progress;
    }

    public Key getKey() {
        return key;
    }

    NetworkTaskManager.TaskPriority getPriority() {
        return priority;
    }

    /**
     * Cancels the download: its future is cancelled at once, and the download stops at its next
     * read.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public ListenableFuture<File> getFuture() {
        return future;
    }

    /**
     * Runs the download on the calling thread, at the task's thread priority.
     */
    void run() {
        // A task cancelled while still waiting in the queue never opens a connection; only the
        // monitor is told.
        if (future.isCancelled()) {
            monitor.onAbort();
            return;
        }
        // The worker's own priority is saved and restored in finally, so a pooled thread doesn't
        // keep this task's priority for the next work it runs.
        final int oldPriority = Process.getThreadPriority(Process.myTid());
        Process.setThreadPriority(threadPriority);
        try {
            monitor.onDownloadStart();
            download();
            monitor.onDownloadComplete();
            // The monitor hears of the completion before the future is set with the file.
            future.set(destination);
        } catch (CancellationException e) {
            FileUtils.deleteRecursive(destination);
            monitor.onAbort();
        } catch (Throwable t) {
            FileUtils.deleteRecursive(destination);
            Log.e("DownloadTask", "Download failed. uri=" + uri, t);
            monitor.onFailed(t);
            future.setException(t);
        } finally {
            Process.setThreadPriority(oldPriority);
        }
    }

    private void download() throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            // Getting the response code makes the request; any code but 200, for example 404 or
            // 206, fails the download with an IOException.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed. responseCode=" + code + ", uri=" + uri);
            }
            // The length is -1 when the server sends none and 0 for an empty body; in both cases
            // no progress is published until the final 1.
            final long length = connection.getContentLengthLong();
            final File folder = destination.getParentFile();
            // Another download may create the folder at the same time: only a folder still missing fails.
            if (folder != null && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("Can't create folder " + folder);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(destination);
            final byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (future.isCancelled()) {
                    throw new CancellationException();
                }
                out.write(buffer, 0, n);
                read += n;
                if (length > 0) {
                    // Example: after 8192 of 32768 bytes have been read, the progress is 0.25.
                    publishProgress((double) read / length);
                }
            }
            // The output is closed before the last check, so the file is complete on disk before
            // the future can be set; an error while closing fails the download.
            out.close();
            // A cancel that came after the last read still removes the file instead of completing
            // the download.
            if (future.isCancelled()) {
                throw new CancellationException();
            }
            // The final progress is 1 even when the length was unknown.
            publishProgress(1);
        } finally {
            IO.closeNoThrow(in);
            IO.closeNoThrow(out);
            // The streams are closed first, with errors ignored, and the connection is then
            // released whatever the outcome.
            connection.disconnect();
        }
    }

    private void publishProgress(double progress) {
        this.progress = progress;
        for (ProgressCallback callback : progressCallbacks) {
            // Callbacks run on the downloading thread inside the read loop; one that throws fails
            // the download through run's catch.
            callback.onProgressChange(progress);
        }
    }

    public static final class Builder {
        private final URI uri;
        private final File destination;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        /**
         * By default the thread runs at background priority and the task gets the shared NULL key
         * and a monitor that does nothing.
         */
        private int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;
        private Key key = DownloadKey.NULL;
        private DownloadStateMonitor monitor = DownloadStateMonitor.NOP;

        public Builder(URI uri, File destination) {
            this.uri = Objects.requireNonNull(uri, "uri can't be null");
            this.destination = Objects.requireNonNull(destination, "destination can't be null");
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = Objects.requireNonNull(priority);
            return this;
        }

        /**
         * The Android priority of the thread while it downloads, as for
         * {@link Process#setThreadPriority(int)}.
         */
        public Builder setThreadPriority(int threadPriority) {
            this.threadPriority = threadPriority;
            return this;
        }

        public Builder setKey(Key key) {
            this.key = Objects.requireNonNull(key);
            return this;
        }

        public Builder setMonitor(DownloadStateMonitor monitor) {
            this.monitor = Objects.requireNonNull(monitor);
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
