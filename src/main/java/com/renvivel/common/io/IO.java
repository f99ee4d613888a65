package com.renvivel.common.io;

import java.io.Closeable;
import java.io.File;

/**
 * Small I/O helpers.
 */
public final class IO {
    private IO() {
    }

    /**
     * Closes the closeable, ignoring null and any error while closing.
     */
    public static void closeNoThrow(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the path with a trailing separator, ready to have a file name appended: "a/b" gives
     * "a/b/", and "a/b/" stays as it is.
     */
    public static String makeDirPrefix(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
