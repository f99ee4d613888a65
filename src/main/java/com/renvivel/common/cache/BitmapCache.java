package com.renvivel.common.cache;

import android.graphics.Bitmap;
import android.os.Build;

/**
 * A cache mapping from key to Bitmap. The size of a bitmap is retrieved by calling {@link Bitmap#getByteCount()} or
 * {@link Bitmap#getAllocationByteCount()} depending on SDK version, and counted in kilobytes.
 *
 * @param <K> type of key
 */
public class BitmapCache<K> extends NamedLruCache {

    @Override
    protected int sizeOf(Object key, Object value) {
        return calculateSizeKb((K) key, (Bitmap) value);
    }

    /**
     * Create a new cache with the maximum size {@code maxSizeKb} in kilobytes.
     */
    public BitmapCache(int maxSizeKb) {
        this(maxSizeKb, "BitmapCache");
    }

    /**
     * Create a new cache with the maximum size {@code maxSizeKb} in kilobytes and name.
     */
    public BitmapCache(int maxSizeKb, String name) {
        super(maxSizeKb, name);
    }

    /**
     * Get the value associated with key. If the Bitmap has been recycled, remove the value from the cache and get value
     * again.
     */
    public synchronized Bitmap getBitmap(K key) {
        Bitmap bmp = (Bitmap) get(key);
        if (bmp != null && bmp.isRecycled()) {
            // The recycled entry is evicted before the second lookup, so that lookup cannot return
            // the same stale entry.
            remove(key);
            bmp = (Bitmap) get(key);
        }
        return bmp;
    }

    /**
     * Calculate the size of a bitmap in kilobytes, in the same unit as max size of the cache.
     */
    protected int calculateSizeKb(K key, Bitmap bitmap) {
        final int bytes;
        if (Build.VERSION.SDK_INT >= 19) {
            // From API 19, getAllocationByteCount covers the whole allocation of a reused bitmap,
            // which can be larger than getByteCount.
            bytes = bitmap.getAllocationByteCount();
        } else {
            bytes = bitmap.getByteCount();
        }
        // Rounds any partial kilobyte up, so every non-empty bitmap costs at least 1. For example,
        // 1024 bytes is 1 KB and 1025 bytes is 2 KB.
        return (bytes + (1024 - 1)) / 1024; // Round up.
    }
}
