package com.renvivel.common.java7;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This class consists of {@code static} utility methods for operating on
 * objects. These utilities include {@code null}-safe or {@code null}-tolerant
 * methods for computing the hash code of an object, returning a string for an
 * object, and comparing two objects.
 */
public final class Objects {

    /**
     * Constructor prevents initialization.
     */
    private Objects() {
    }

    /**
     * Returns 0 if o1 and o2 are the same object, and calls the comparator otherwise.
     *
     * @param o1         the first object to be compared.
     * @param o2         the second object to be compared.
     * @param comparator the {@link java.util.Comparator} to use to compare the first two arguments.
     * @return 0 if o1 and o2 are the same object, and comparator.compare(o1, o2) otherwise.
     */
    public static <T> int compare(T o1, T o2, Comparator<? super T> comparator) {
        // The comparator is skipped when both arguments are the same reference, including when
        // both are null. In every other case it must handle nulls itself.
        return (o1 == o2 ? 0 : comparator.compare(o1, o2));
    }

    /**
     * Compare two objects deeply. If both objects are arrays, their elements are compared deeply.
     *
     * @param a an object.
     * @param b an object to be compared with {@code a} for deep equality.
     * @return true if the two objects are deeply equal, false otherwise.
     */
    public static boolean deepEquals(Object a, Object b) {
        // Two nulls are equal, and a null is never equal to a non-null value.
        if (a == null || b == null) {
            return (a == b);
        }
        // Nested arrays inside Object[] are compared by content at any depth.
        if ((a instanceof Object[]) && (b instanceof Object[])) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        // Each primitive array type needs its own branch. Arrays of different component types fall
        // through to a.equals(b), which compares arrays by reference, so int[]{1} and long[]{1}
        // are not equal.
        if ((a instanceof boolean[]) && (b instanceof boolean[])) {
            return Arrays.equals((boolean[]) a, (boolean[]) b);
        }
        if ((a instanceof byte[]) && (b instanceof byte[])) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if ((a instanceof char[]) && (b instanceof char[])) {
            return Arrays.equals((char[]) a, (char[]) b);
        }
        if ((a instanceof double[]) && (b instanceof double[])) {
            // Doubles are compared as Double.equals does, so NaN equals NaN but 0.0 does not equal
            // -0.0.
            return Arrays.equals((double[]) a, (double[]) b);
        }
        if ((a instanceof float[]) && (b instanceof float[])) {
            return Arrays.equals((float[]) a, (float[]) b);
        }
        if ((a instanceof int[]) && (b instanceof int[])) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if ((a instanceof long[]) && (b instanceof long[])) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if ((a instanceof short[]) && (b instanceof short[])) {
            return Arrays.equals((short[]) a, (short[]) b);
        }
        // Non-arrays, and pairs of arrays with different types, end up here.
        return a.equals(b);
    }

    /**
     * Returns {@code true} if the arguments are equal to each other and {@code false} otherwise. Consequently, if both
     * arguments are {@code null}, {@code true} is returned. Otherwise, if the first argument is not {@code null}, equality
     * is determined by invoking the {@link Object#equals(Object) equals} method of the first argument.
     *
     * @param a an object.
     * @param b an object to be compared with {@code a} for equality.
     * @return {@code true} if the arguments are equal to each other and {@code false} otherwise.
     * @see Object#equals(Object)
     */
    public static boolean equals(final Object a, Object b) {
        // When a is null the result depends only on b, and b.equals is never called.
        return (a == null ? b == null : a.equals(b));
    }

    /**
     * Generates a hash code for a sequence of input values. The hash code is generated as if all the input values were
     * placed into an array, and that array were hashed by calling {@link java.util.Arrays#hashCode(Object[])}.
     *
     * @param values an array of objects.
     * @return a hash value of the sequence of input values.
     */
    public static int hash(Object... values) {
        // A null element adds 0 to the hash. Calling hash() with no arguments hashes an empty
        // array and returns 1, not 0.
        return Arrays.hashCode(values);
    }

    /**
     * Returns the hash code of a non-null argument and {@code 0} for a null argument.
     *
     * @param o the object.
     * @return the hash code of a non-null argument and {@code 0} for a null argument.
     * @see Object#hashCode
     */
    public static int hashCode(final Object o) {
        return (o == null ? 0 : o.hashCode());
    }

    /**
     * Checks that the specified object is not {@code null}. This method is
     * designed primarily for doing parameter validation in methods and
     * constructors, as demonstrated below:
     * <blockquote><pre>
     * public Foo(Bar bar) {
     *     this.bar = Objects.requireNonNull(bar);
     * }
     * </pre></blockquote>
     *
     * @param obj the object reference to check for nullity.
     * @return {@code obj} if not {@code null}.
     * @throws NullPointerException if {@code obj} is null.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            // This throws with no detail message. Use the two-argument overload to supply one.
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * Checks that the specified object is not {@code null} and
     * throws a customized {@link NullPointerException} if it is. This method
     * is designed primarily for doing parameter validation in methods
     * and constructors with multiple parameters, as demonstrated below:
     * <blockquote><pre>
     * public Foo(Bar bar, Baz baz) {
     *     this.bar = Objects.requireNonNull(bar, "bar must not be null");
     *     this.baz = Objects.requireNonNull(baz, "baz must not be null");
     * }
     * </pre></blockquote>
     *
     * @param obj the object reference to check for nullity.
     * @param message detail message to be used in the event that a {@code
     *                NullPointerException} is thrown.
     * @return {@code obj} if not {@code null}.
     * @throws NullPointerException if {@code obj} is null.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * Returns the result of calling toString for a non-null argument and the string {@code "null"} for a null argument.
     *
     * @param o an object.
     * @return the result of calling toString for a non-null argument and {@code "null"} for a null argument.
     * @see Object#toString
     */
    public static String toString(Object o) {
        // A null argument gives the four-character string "null", never a null reference.
        return (o == null ? "null" : o.toString());
    }

    /**
     * Returns the result of calling toString on the first argument if the first argument is not null and returns the
     * second argument otherwise.
     *
     * @param o             an object.
     * @param defaultString string to return if the first argument is {@code null}.
     * @return the result of calling toString on the first argument if it is not null and the second argument otherwise.
     * @see Objects#toString(Object)
     */
    public static String toString(Object o, String defaultString) {
        // defaultString is returned as given, even when it is null.
        return (o == null ? defaultString : o.toString());
    }

}
