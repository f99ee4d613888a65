package com.renvivel.common.network;

import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the SDK's requests and downloads on a few threads of its own. Waiting work runs by
 * priority, and in the order it came within one priority.
 */
public final class NetworkTaskManager {

    private static final int THREADS = 4;

    private final ItemResponse<?> initResponse;
    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), NamedThreadFactory.withNameAndCounter("NetworkTaskManager"));

    public NetworkTaskManager(ItemResponse<?> initResponse) {
        this.initResponse = Objects.requireNonNull(initResponse);
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The order in which waiting work runs: first NORMAL, then LOW.
     */
    public enum TaskPriority {
        NORMAL,
        LOW
    }

    /**
     * Runs the requests of the init.
     */
    public interface InitRequestHandler {
        <T> ListenableFuture<RequestTask.Response<T>> initFuture(RequestTask<T> task);
    }

    /**
     * The content server's init response, from the init handler given at construction, whose
     * requests run here at NORMAL priority.
     */
    public ListenableFuture<?> init() {
        return initResponse.requestInit(new InitRequestHandler() {
            @Override
            public <T> ListenableFuture<RequestTask.Response<T>> initFuture(RequestTask<T> task) {
                return requestFuture(task, TaskPriority.NORMAL);
            }
        });
    }

    /**
     * Queues the request; the future gets its response, or fails with its error. Cancelling the
     * future before the request starts keeps it from being sent.
     */
    public <T> ListenableFuture<RequestTask.Response<T>> requestFuture(RequestTask<T> task, TaskPriority priority) {
        final SettableFuture<RequestTask.Response<T>> future = SettableFuture.create();
        executor.execute(new Work(priority, () -> {
            if (future.isCancelled()) {
                return;
            }
            try {
                future.set(task.run());
            } catch (Throwable t) {
                future.setException(t);
            }
        }));
        return future;
    }

    /**
     * Queues the download; the future gets the downloaded file. Cancelling the future cancels the
     * task.
     */
    public ListenableFuture<File> downloadFuture(DownloadTask task) {
        executor.execute(new Work(task.getPriority(), task::run));
        return task.getFuture();
    }

    private final class Work implements Runnable, Comparable<Work> {
        private final TaskPriority priority;
        private final long order = sequence.getAndIncrement();
        private final Runnable runnable;

        Work(TaskPriority priority, Runnable runnable) {
            this.priority = Objects.requireNonNull(priority);
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }

        @Override
        public int compareTo(Work other) {
            final int byPriority = priority.compareTo(other.priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
