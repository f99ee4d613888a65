package com.renvivel.common.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public final class Lists {
    private Lists() {
    }

    /**
     * A new list with the elements of the first list and then those of the second.
     */
    public static <E> List<E> concat(List<? extends E> first, List<? extends E> second) {
        final List<E> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }
}
