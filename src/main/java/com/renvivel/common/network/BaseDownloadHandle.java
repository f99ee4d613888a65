/*
 * Adapts one download result to the two ways callers follow it: a shared settable future that a
 * subclass fills from start, and per-caller views made by toFuture and toSingle. Progress comes in
 * through publishProgress and goes out to a list of consumers. Each view adds its consumer to that
 * list and takes it out again when its result completes or its subscription is disposed. A handle
 * with a key other than NULL is put in the holder from its constructor, before start is called.
 */
package com.renvivel.common.network;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.rx.Singles;
import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A download handle whose work fills {@link #getFuture()} with the result file once
 * {@link #start} is called. A handle with a key other than {@link DownloadKey#NULL} is kept in
 * {@link DownloadUnitHolder} while it runs.
 */
public abstract class BaseDownloadHandle implements DownloadHandle {
    private final DownloadTask.Key key;
    private final File file;
    private final SettableFuture<File> future = SettableFuture.create();
    /**
     * A copy-on-write list lets consumers be added and removed from other threads while
     * publishProgress is looping over it, without a ConcurrentModificationException.
     */
    private final List<Consumer<DownloadReport.ProgressReport>> progressConsumers = new CopyOnWriteArrayList<>();

    protected BaseDownloadHandle(DownloadTask.Key key, File file) {
        this.key = Objects.requireNonNull(key);
        this.file = file;
        // NULL is compared by identity, so handles built with the shared NULL key are never put in
        // the holder.
        if (key != DownloadKey.NULL) {
            DownloadUnitHolder.INSTANCE.putDownloadUnit(key, this);
        }
    }

    /**
     * Starts the work, which completes {@link #getFuture()}.
     */
    public abstract void start(NetworkTaskManager manager);

    public final SettableFuture<File> getFuture() {
        return future;
    }

    /**
     * Where the result goes.
     */
    public File getFile() {
        return file;
    }

    public DownloadTask.Key getKey() {
        return key;
    }

    @Override
    public boolean cancel() {
        // Passing false asks for no interruption; the call returns false once the shared future is
        // already done. FileDownloadHandle also cancels its task before calling this.
        return future.cancel(false);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    /**
     * Gives the progress to the consumers of {@link #toFuture} and {@link #toSingle}.
     */
    public void publishProgress(double progress) {
        final DownloadReport.ProgressReport report = new DownloadReport.ProgressReport(key, progress);
        for (Consumer<DownloadReport.ProgressReport> consumer : progressConsumers) {
            try {
                // A failing consumer is logged and skipped, so the other consumers still get the
                // report and the reporting thread never sees the error.
                consumer.accept(report);
            } catch (Exception e) {
                Log.e("BaseDownloadHandle", "progress consumer failed", e);
            }
        }
    }

    @Override
    public ListenableFuture<DownloadReport.CompleteReport> toFuture(Consumer<DownloadReport.ProgressReport> progressConsumer) {
        // Each call makes its own view that pairs the result file with this handle's key; a
        // failure or cancellation of the shared future passes through to the view.
        final ListenableFuture<DownloadReport.CompleteReport> completed =
                Futures.transform(future, result -> new DownloadReport.CompleteReport(key, result), CallingThread.ANY);
        if (progressConsumer != null) {
            progressConsumers.add(progressConsumer);
            // The consumer is removed when the view completes, whatever the outcome, so the list
            // doesn't keep consumers of finished views.
            completed.addListener(() -> progressConsumers.remove(progressConsumer), CallingThread.ANY);
        }
        return completed;
    }

    @Override
    public Single<DownloadReport.CompleteReport> toSingle(Consumer<DownloadReport.ProgressReport> progressConsumer) {
        return toSingle(progressConsumer, null);
    }

    @Override
    public Single<DownloadReport.CompleteReport> toSingle(Consumer<DownloadReport.ProgressReport> progressConsumer, Scheduler scheduler) {
        // When both a consumer and a scheduler are given, each report is posted to the scheduler
        // and the consumer's errors are logged there; otherwise the consumer, or null, is used as
        // given.
        final Consumer<DownloadReport.ProgressReport> consumer = progressConsumer == null || scheduler == null ? progressConsumer
                : report -> scheduler.scheduleDirect(() -> {
                    try {
                        progressConsumer.accept(report);
                    } catch (Exception e) {
                        Log.e("BaseDownloadHandle", "progress consumer failed", e);
                    }
                });
        // defer runs once for each subscription, so each subscriber gets its own view through
        // toFuture and registers its own consumer.
        return Single.defer(() -> {
            // A new method reference is made for each subscription, so two subscriptions with the
            // same consumer add two distinct list entries, and disposing one removes only its own.
            final Consumer<DownloadReport.ProgressReport> subscriptionConsumer = consumer == null ? null : consumer::accept;
            return Singles.fromListenableFuture(toFuture(subscriptionConsumer), CallingThread.ANY)
                    .doOnDispose(() -> progressConsumers.remove(subscriptionConsumer));
        });
    }
}
