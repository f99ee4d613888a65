package com.renvivel.common.utility;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class MoreCollections {
    private MoreCollections() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <E> List<E> nullToEmpty(List<E> list) {
        return list == null ? Collections.<E>emptyList() : list;
    }

    /**
     * A set that contains every object; it can't be listed or changed.
     */
    @SuppressWarnings("unchecked")
    public static <E> Set<E> getContainsAllSet() {
        return (Set<E>) ContainsAllSet.INSTANCE;
    }

    private static final class ContainsAllSet extends AbstractSet<Object> {
        static final ContainsAllSet INSTANCE = new ContainsAllSet();

        @Override
        public boolean contains(Object o) {
            return true;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Iterator<Object> iterator() {
            throw new UnsupportedOperationException("A set of everything can't be listed");
        }

        @Override
        public int size() {
            return Integer.MAX_VALUE;
        }
    }
}
