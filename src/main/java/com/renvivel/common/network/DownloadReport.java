package com.renvivel.common.network;

import java.io.File;

/**
 * What a download reports, for the task of its key.
 */
public abstract class DownloadReport<V> {
    private final DownloadTask.Key key;
    private final V value;

    DownloadReport(DownloadTask.Key key, V value) {
        this.key = key;
        this.value = value;
    }

    public DownloadTask.Key getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * How far the download is, from 0 to 1.
     */
    public static final class ProgressReport extends DownloadReport<Double> {
        ProgressReport(DownloadTask.Key key, double progress) {
            super(key, progress);
        }

        public double getProgress() {
            return getValue();
        }
    }

    /**
     * The download is done: its file.
     */
    public static final class CompleteReport extends DownloadReport<File> {
        CompleteReport(DownloadTask.Key key, File file) {
            super(key, file);
        }

        public File getFile() {
            return getValue();
        }
    }
}
