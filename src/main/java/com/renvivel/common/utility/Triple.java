/*
 * Bundles three values of independent types into one immutable holder made through create, whose
 * equality, hash code and text all follow the three values in order.
 */
package com.renvivel.common.utility;

import java.util.Objects;

/**
 * Three values.
 */
public final class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    private Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> create(A first, B second, C third) {
        return new Triple<>(first, second, third);
    }

    @Override
    public boolean equals(Object o) {
        // A Triple with any type arguments can match, and null fails instanceof; Objects.equals
        // lets any of the three values be null.
        if (!(o instanceof Triple)) {
            return false;
        }
        final Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second) && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "Triple{" + first + ", " + second + ", " + third + "}";
    }
}
