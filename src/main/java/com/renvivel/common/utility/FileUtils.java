package com.renvivel.common.utility;

import com.renvivel.common.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Copies a file to a file, or a folder's content into a folder (made if missing), replacing
     * files of the same name and keeping others.
     */
    public static void copy(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Can't create folder " + destination);
            }
            final File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(destination, child.getName()));
                }
            }
            return;
        }
        copy(new FileInputStream(source), destination);
    }

    /**
     * Writes the stream to the file, making its folder if missing, and closes the stream.
     */
    public static void copy(InputStream in, File destination) throws IOException {
        OutputStream out = null;
        try {
            final File parent = destination.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Can't create folder " + parent);
            }
            out = new FileOutputStream(destination);
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            IO.closeNoThrow(in);
            IO.closeNoThrow(out);
        }
    }

    /**
     * Deletes the file, or the folder with all it holds. A missing file is fine.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteRecursive(File file) {
        if (file == null) {
            return true;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The bytes of the file, or of all the files in the folder and its subfolders.
     */
    public static long getDirSize(File file) {
        final File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getDirSize(child);
        }
        return size;
    }

    /**
     * Reads the whole stream as UTF-8 text, and closes it.
     */
    public static String readText(InputStream input) throws IOException {
        final StringBuilder text = new StringBuilder();
        final Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        try {
            final char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } finally {
            IO.closeNoThrow(reader);
        }
        return text.toString();
    }
}
