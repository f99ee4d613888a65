package com.renvivel.perfectlib.ymk.kernelctrl;

import java.io.File;

/**
 * The test config file in the debug folder, which turns on the SDK's test settings when a tester
 * put it there.
 */
public final class TestConfigHelper extends BaseConfigHelper {
    private static final TestConfigHelper INSTANCE = new TestConfigHelper();
    private final File configFile = new File(DEBUG_ROOT_FOLDER + "test_config.json");

    private TestConfigHelper() {
    }

    public static TestConfigHelper getInstance() {
        return INSTANCE;
    }

    public boolean isConfigExist() {
        return configFile.isFile();
    }
}
