package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A folder or file for {@link Configuration}, in the app's assets or on the device.
 */
public final class Path {
    final boolean isAssets;
    final String path;

    private Path(boolean isAssets, String path) {
        this.isAssets = isAssets;
        this.path = Objects.requireNonNull(path, "path can't be null");
    }

    public static Path assets(String assetsPath) {
        return new Path(true, assetsPath);
    }

    public static Path file(String filePath) {
        return new Path(false, filePath);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Path").add("isAssets", isAssets).add("path", path).toString();
    }
}
