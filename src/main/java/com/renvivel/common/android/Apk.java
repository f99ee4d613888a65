package com.renvivel.common.android;

import android.content.Context;

import com.renvivel.common.utility.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the application's assets.
 */
public final class Apk {
    private Apk() {
    }

    public static InputStream openAsset(Context context, String path) throws IOException {
        return context.getAssets().open(path);
    }

    /**
     * Copies the asset to the file, through a temporary file beside it, so the file is either
     * whole or absent.
     */
    public static void extractAsset(Context context, String path, File destination) throws IOException {
        final File temp = new File(destination.getPath() + ".tmp");
        try {
            FileUtils.copy(openAsset(context, path), temp);
            if (!temp.renameTo(destination)) {
                throw new IOException("Can't rename " + temp + " to " + destination);
            }
        } finally {
            FileUtils.deleteRecursive(temp);
        }
    }
}
