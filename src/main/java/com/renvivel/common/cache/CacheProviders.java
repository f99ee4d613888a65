package com.renvivel.common.cache;

/**
 * Stores of one cached value.
 */
public final class CacheProviders {
    private CacheProviders() {
    }

    /**
     * Holds one cached value: read, replace and drop it.
     */
    public interface CacheProvider {
        Object get();

        void update(Object value);

        void evictAll();
    }
}
