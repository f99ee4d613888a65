package com.renvivel.common.rx;

import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A collection of utils for {@link Observable}s. */
public final class Observables {
    private Observables() {}

    /**
     * Blocks until the source completes. The result is an array of the exact runtime type clz, or
     * an empty array for an empty source.
     */
    public static <T> Function<? super Observable<T>, T[]> array(Class<T[]> clz) {
        return input -> {
            Object[] items = input.toList().blockingGet().toArray();
            Objects.requireNonNull(items);
            // Copying with clz gives a correctly typed array. Arrays.copyOf throws
            // ArrayStoreException if an item doesn't fit the component type.
            return Arrays.copyOf(items, items.length, clz);
        };
    }

    /**
     * Returns a {@link Function} that blocks until the {@link Observable} completes and collects its
     * items into a {@link List}.
     */
    public static <T> Function<? super Observable<T>, List<T>> list() {
        return input -> input.toList().blockingGet();
    }
}
