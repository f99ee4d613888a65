package com.renvivel.common.downloader;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives into a folder.
 */
public final class UnzipHelper {
    private UnzipHelper() {
    }

    public static void unzip(File zipFile, File destination) throws IOException {
        unzip(new FileInputStream(zipFile), destination);
    }

    /**
     * Unpacks every entry of the zip stream under the destination folder, keeping the entries'
     * paths and replacing files of the same name, then closes the stream.
     */
    public static void unzip(InputStream input, File destination) throws IOException {
        final ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
        try {
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Can't create folder " + destination);
            }
            final String root = destination.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final File file = new File(destination, entry.getName());
                final String path = file.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Entry outside folder " + destination + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Can't create folder " + file);
                    }
                } else {
                    // The entry's stream is handed over unclosable, so the archive stays open.
                    FileUtils.copy(new FilterInputStream(zip) {
                        @Override
                        public void close() {
                        }
                    }, file);
                }
                zip.closeEntry();
            }
        } finally {
            IO.closeNoThrow(zip);
        }
    }
}
