package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

/**
 * Holds enable flags for the accessory features, with separate live-camera and photo flags. The
 * flags are fixed once the object is constructed.
 */
public final class AccessoryFunctionalities {
    public final boolean isNecklaceLiveEnabled;
    public final boolean isNecklacePhotoEnabled;

    /**
     * Read from the same keys as the necklace flags of PerfectLib's effect parameters, with true
     * as the default.
     */
    AccessoryFunctionalities(PreferenceStore store) {
        isNecklaceLiveEnabled = store.getBoolean("5ba67514-b41e-44ad-9f1b-ef4d16a4bef2", true);
        isNecklacePhotoEnabled = store.getBoolean("fccc5881-4bd9-41cf-b821-42a70a38c352", true);
    }

    /**
     * Every feature is disabled, and no store is read.
     */
    AccessoryFunctionalities() {
        isNecklaceLiveEnabled = false;
        isNecklacePhotoEnabled = false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("AccessoryFunctionalities")
                .add("isNecklaceLiveEnabled", isNecklaceLiveEnabled)
                .add("isNecklacePhotoEnabled", isNecklacePhotoEnabled)
                .toString();
    }
}
