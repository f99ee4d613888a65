package com.renvivel.common.guava;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.thirdparty.com.google.common.util.concurrent.FutureCallback;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Future helpers over Guava's.
 */
public final class MoreFutures {
    private MoreFutures() {
    }

    /**
     * Runs the callback on the thread that completes the future (or at once if it is done).
     */
    public static void addCallback(ListenableFuture<?> future, FutureCallback<?> callback) {
        addCallback(future, callback, CallingThread.ANY);
    }

    /**
     * As Guava's Futures.addCallback, but the callback's type is not checked against the
     * future's: a callback that only counts completions can watch futures of any type.
     */
    @SuppressWarnings("unchecked")
    public static void addCallback(ListenableFuture<?> future, FutureCallback<?> callback, Executor executor) {
        Futures.addCallback((ListenableFuture<Object>) future, (FutureCallback<Object>) callback, executor);
    }

    /**
     * Waits for the future without being interrupted. A failure throws the future's own cause,
     * unwrapped and undeclared; a cancelled future throws CancellationException.
     */
    public static <V> V getUninterruptibly(Future<V> future) {
        try {
            return Uninterruptibles.getUninterruptibly(future);
        } catch (ExecutionException e) {
            throw Unchecked.of(e.getCause() != null ? e.getCause() : e);
        }
    }
}
