package com.renvivel.common.cache;

import android.util.LruCache;

/**
 * An {@link LruCache} with a name, to tell the caches apart.
 */
public class NamedLruCache<K, V> extends LruCache<K, V> {
    private final String name;

    public NamedLruCache(int maxSize, String name) {
        super(maxSize);
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
