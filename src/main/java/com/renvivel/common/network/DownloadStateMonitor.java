package com.renvivel.common.network;

/**
 * Watches one download's states.
 */
public interface DownloadStateMonitor {

    /**
     * Watches nothing.
     */
    DownloadStateMonitor NOP = new DownloadStateMonitor() {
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
    };

    /**
     * The download was cancelled.
     */
    void onAbort();

    /**
     * The content is available without downloading.
     */
    void onAvailable();

    void onDownloadComplete();

    void onDownloadStart();

    void onFailed(Throwable tr);

    /**
     * The user asked for the download.
     */
    void onUIClick();
}
