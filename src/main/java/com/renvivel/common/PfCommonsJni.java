package com.renvivel.common;

/**
 * Where the SDK's native libraries live. Nothing native is needed for this: the application
 * reports its own native library folder.
 */
public final class PfCommonsJni {
    private PfCommonsJni() {
    }

    public static String getNativeLibraryPath() {
        return PfCommons.getApplicationContext().getApplicationInfo().nativeLibraryDir;
    }
}
