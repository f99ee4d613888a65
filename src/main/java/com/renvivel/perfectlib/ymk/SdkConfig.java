package com.renvivel.perfectlib.ymk;

/**
 * The SDK settings that PerfectLib reads: SdkConfigLoader loads them from the config asset.
 */
public final class SdkConfig {
    public static volatile SdkConfigLoader.SdkConfig current = SdkConfigLoader.current;

    private SdkConfig() {
    }

    public static void load(boolean isAsset, String specifiedPath) {
        SdkConfigLoader.load(isAsset, specifiedPath);
        current = SdkConfigLoader.current;
    }

    public static void loadDefault() {
        load(false, null);
    }

    /**
     * Hands the loaded settings on to the modules that take them.
     */
    public static void apply() throws ReflectiveOperationException {
        SdkConfigLoader.setupHairStyleLicense();
    }
}
