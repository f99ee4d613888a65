/*
 * Bridges Guava futures into RxJava Singles, and gathers many Singles into one list that tolerates
 * individual failures.
 */
package com.renvivel.common.rx;

import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/** A collection of utils for {@link Single}s. */
public final class Singles {
    private Singles() {
    }

    /**
     * Returns a single that wraps a future.
     */
    public static <V> Single<V> fromListenableFuture(ListenableFuture<V> future, Executor executor) {
        return Single.create(emitter -> Futures.addCallback(future, new EmitterCallback(emitter), executor));
    }

    public static <T> Single<List<T>> successfulAsList(Collection<Single<T>> sources) {
        // concatMap subscribes to the sources one at a time in iteration order, and each failure
        // becomes absent, then null. buffer then collects size() items into one list, so three
        // sources where the second fails yield [a, null, c].
        return Observable.fromIterable(sources)
                .concatMap(new SingleToOptionalMapper())
                .buffer(sources.size())
                .map(new OptionalUnwrapper())
                .singleOrError();
    }
}
