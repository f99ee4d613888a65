package com.renvivel.common.guava.predicate;

import android.text.TextUtils;

import com.renvivel.thirdparty.com.google.common.base.Predicate;

/**
 * Predicates on strings.
 */
public final class StringPredicates {
    private StringPredicates() {
    }

    /**
     * True for strings that are neither null nor empty.
     */
    public static Predicate<String> notEmpty() {
        return input -> !TextUtils.isEmpty(input);
    }
}
