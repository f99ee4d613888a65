package com.renvivel.common.network;

import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

/**
 * A running download, to follow or cancel.
 */
public interface DownloadHandle {

    /**
     * Cancels the download; false when it can't be cancelled any more.
     */
    boolean cancel();

    /**
     * From 0 to 1.
     */
    double getProgress();

    /**
     * The result, with the progress given to the consumer (if any) as it comes.
     */
    ListenableFuture<DownloadReport.CompleteReport> toFuture(Consumer<DownloadReport.ProgressReport> progressConsumer);

    /**
     * As {@link #toFuture}, as a Single.
     */
    Single<DownloadReport.CompleteReport> toSingle(Consumer<DownloadReport.ProgressReport> progressConsumer);

    /**
     * As {@link #toSingle(Consumer)}, with the progress given on the scheduler (or on the
     * reporting thread when the scheduler is null).
     */
    Single<DownloadReport.CompleteReport> toSingle(Consumer<DownloadReport.ProgressReport> progressConsumer, Scheduler scheduler);
}
