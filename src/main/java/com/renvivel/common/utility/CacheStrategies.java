package com.renvivel.common.utility;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.rx.Singles;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;

/**
 * Ways to combine a network request with a cache of its result.
 */
public final class CacheStrategies {
    private CacheStrategies() {
    }

    /**
     * One cached value: read it, or store a fresh network result in it.
     */
    public interface CacheHandler {
        /**
         * The cached value; a failed future is a cache miss.
         */
        ListenableFuture<?> getFromCache();

        /**
         * Stores the network result, and returns the value to hand to the caller.
         */
        Object updateCache(Object networkResult);
    }

    /**
     * Always asks the network; its result goes through the handler's updateCache, which gives the
     * value emitted. Only when the request (or the update) fails is the cached value emitted; if
     * that misses too, the network's error is.
     */
    @SuppressWarnings("unchecked")
    public static <T> Single<T> requestAlwaysNetwork(CacheHandler handler, Single<?> network) {
        return network
                .map(result -> (T) handler.updateCache(result))
                .onErrorResumeNext(networkError -> Singles.fromListenableFuture((ListenableFuture<T>) handler.getFromCache(), CallingThread.ANY)
                        .onErrorResumeNext(cacheError -> Single.error(networkError)));
    }
}
