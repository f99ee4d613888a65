package com.renvivel.perfectlib.ymk.utility;

import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.downloader.UnzipHelper;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pool that downloads and unpacks content, and the unpacking of downloaded archives.
 */
public final class FileDownloader {
    private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(3, NamedThreadFactory.withNameAndCounter("FileDownloader"));
    public static final Scheduler DOWNLOAD_SCHEDULER = Schedulers.from(DOWNLOAD_EXECUTOR);

    private FileDownloader() {
    }

    /**
     * Once the archive is downloaded, unpacks it into the destination folder, which the future
     * then holds.
     */
    public static ListenableFuture<File> transformToUnzipFuture(ListenableFuture<File> zipFuture, File destination) {
        return Futures.transformAsync(zipFuture, zipFile -> {
            UnzipHelper.unzip(zipFile, destination);
            return Futures.immediateFuture(destination);
        }, DOWNLOAD_EXECUTOR);
    }

    /**
     * Unpacks the archive into the destination folder, which the Single then emits.
     */
    public static Single<File> toUnzipSingle(File zipFile, File destination) {
        return Single.fromCallable(() -> {
            UnzipHelper.unzip(zipFile, destination);
            return destination;
        }).subscribeOn(DOWNLOAD_SCHEDULER);
    }
}
