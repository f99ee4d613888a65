package com.renvivel.perfectlib.ymk.utility.networkcache;

/**
 * Cache providers of network replies.
 */
public final class CacheProviders {
    private CacheProviders() {
    }

    /**
     * A cache that a network reply updates.
     */
    public interface Helper {
        Object updateFromNetwork(Object o);
    }
}
