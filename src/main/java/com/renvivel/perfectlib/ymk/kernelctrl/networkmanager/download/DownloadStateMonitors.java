/*
 * Supplies DownloadStateMonitor implementations: a shared instance that ignores every callback,
 * and a per-download monitor that sends MCSDKDownloadLookEvent analytics. The per-download monitor
 * keeps one clock, started by onUIClick. Start and completion events are sent only after that
 * click, and each reports the time elapsed since it. Calling onAbort marks later events as ignored
 * and suppresses the failure event. Callers therefore need to call onUIClick before the download
 * callbacks for timing events to appear.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.download;

import com.renvivel.common.network.DownloadStateMonitor;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKDownloadLookEvent;

import java.util.concurrent.TimeUnit;

public final class DownloadStateMonitors {

    /**
     * Shared stateless instance for callers that need a monitor but report nothing; every callback
     * is empty.
     */
    public static final DownloadStateMonitor DEFAULT = new NoOpMonitor();

    private DownloadStateMonitors() {
    }

    /**
     * State per download: startNanos stays 0 until onUIClick records the click time, and ignore
     * flips to true once onAbort runs.
     */
    static final class DownloadLookMonitor extends NoOpMonitor {
        private final String guid;

        private final long fileSize;

        private final MCSDKDownloadLookEvent.Source source;
        private long startNanos;
        private volatile boolean ignore;

        private DownloadLookMonitor(String guid, long fileSize, MCSDKDownloadLookEvent.Source source) {
            this.guid = guid;
            this.fileSize = fileSize;
            this.source = source;
        }

        @Override
        public final void onAbort() {
            // After an abort, start and completion events still go out but carry ignore=true, and
            // onFailed sends nothing.
            ignore = true;
        }

        @Override
        public final void onAvailable() {
        }

        @Override
        public final void onDownloadComplete() {
            // Zero means onUIClick never ran, so there is no reference time and no event. Elapsed
            // time is measured from the click, not from onDownloadStart: a click followed 2.3 s
            // later by completion gives diffTimeMs 2300.
            if (startNanos == 0) {
                return;
            }

            new MCSDKDownloadLookEvent.Builder(MCSDKDownloadLookEvent.Status.COMPLETE_DOWNLOAD, source)
                    .setFileSize(fileSize)
                    .setGuid(guid)
                    .setDiffTimeMs(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos))
                    .setIgnore(ignore)
                    .send();
        }

        @Override
        public final void onDownloadStart() {
            // Same guard as completion; here diffTimeMs is the delay from the click to the
            // download actually starting.
            if (startNanos == 0) {
                return;
            }

            new MCSDKDownloadLookEvent.Builder(MCSDKDownloadLookEvent.Status.START_DOWNLOAD, source)
                    .setFileSize(fileSize)
                    .setGuid(guid)
                    .setDiffTimeMs(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos))
                    .setIgnore(ignore)
                    .send();
        }

        @Override
        public final void onFailed(Throwable tr) {
            // An aborted download ends without a failure event, and the Throwable itself is never
            // reported.
            if (ignore) {
                return;
            }

            new MCSDKDownloadLookEvent.Builder(MCSDKDownloadLookEvent.Status.FAIL_DOWNLOAD, source)
                    .setFileSize(fileSize)
                    .setGuid(guid)
                    .setIgnore(ignore)
                    .send();
        }

        @Override
        public final void onUIClick() {
            startNanos = System.nanoTime();
        }
    }

    /**
     * Returns a new monitor on each call, so each download gets its own clock and abort flag. The
     * parameter order differs from the constructor's (source first here).
     */
    public static DownloadStateMonitor createDownloadLookMonitor(MCSDKDownloadLookEvent.Source source, String guid, long fileSize) {
        return new DownloadLookMonitor(guid, fileSize, source);
    }

    /**
     * Base for both DEFAULT and DownloadLookMonitor; its private constructor is reachable only
     * from inside DownloadStateMonitors.
     */
    static class NoOpMonitor implements DownloadStateMonitor {

        private NoOpMonitor() {
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onAvailable() {
        }

        @Override
        public void onDownloadComplete() {
        }

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onFailed(Throwable tr) {
        }

        @Override
        public void onUIClick() {
        }
    }
}
