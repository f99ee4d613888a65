package com.renvivel.common.guava;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.thirdparty.com.google.common.base.Function;
import com.renvivel.thirdparty.com.google.common.util.concurrent.AsyncFunction;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ForwardingListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.FutureCallback;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * A {@link ListenableFuture} with chained steps. Steps without an executor run on the thread that
 * completes the step before them.
 */
public final class FluentFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {

    private FluentFuture(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFuture ? (FluentFuture<V>) future : new FluentFuture<>(Objects.requireNonNull(future));
    }

    public <T> FluentFuture<T> transform(Function<? super V, T> function) {
        return transform(function, CallingThread.ANY);
    }

    public <T> FluentFuture<T> transform(Function<? super V, T> function, Executor executor) {
        return from(Futures.transform(this, function, executor));
    }

    public <T> FluentFuture<T> transformAsync(AsyncFunction<? super V, T> function) {
        return transformAsync(function, CallingThread.ANY);
    }

    public <T> FluentFuture<T> transformAsync(AsyncFunction<? super V, T> function, Executor executor) {
        return from(Futures.transformAsync(this, function, executor));
    }

    /**
     * A failure of the given type becomes the function's result.
     */
    public <X extends Throwable> FluentFuture<V> catching(Class<X> exceptionType, Function<? super X, ? extends V> fallback) {
        return from(Futures.catching(this, exceptionType, fallback, CallingThread.ANY));
    }

    /**
     * Applies the function to this future itself, so a chain can take a step written as a method
     * from future to future.
     */
    public <T> FluentFuture<T> compose(java.util.function.Function<? super FluentFuture<V>, ? extends ListenableFuture<T>> function) {
        return from(function.apply(this));
    }

    public FluentFuture<V> addCallback(FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(this, callback, executor);
        return this;
    }
}
