package com.renvivel.common.utility;

/**
 * Rethrows any throwable without declaring it. Use as {@code throw Unchecked.of(e);}: the given
 * throwable itself is thrown, unwrapped, so callers still see its own type.
 */
public final class Unchecked {
    private Unchecked() {
    }

    public static RuntimeException of(Throwable throwable) {
        Unchecked.<RuntimeException>sneakyThrow(throwable);
        return null; // Never reached.
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
