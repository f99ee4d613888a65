/*
 * Holds ten fixed flags, a Live and a Photo flag for each of nail, ring, watch, bracelet and
 * jewelry. One constructor reads every flag from a PreferenceStore; the other sets every flag
 * false. The fields are public and final, so a snapshot never changes once built.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

final class HandFunctionalities {
    public final boolean isNailLiveEnabled;
    public final boolean isNailPhotoEnabled;
    public final boolean isRingLiveEnabled;
    public final boolean isRingPhotoEnabled;
    public final boolean isWatchLiveEnabled;
    public final boolean isWatchPhotoEnabled;
    public final boolean isBraceletLiveEnabled;
    public final boolean isBraceletPhotoEnabled;
    public final boolean isJewelryLiveEnabled;
    public final boolean isJewelryPhotoEnabled;

    /**
     * Each flag is read under its own fixed key with true passed as the default argument.
     */
    HandFunctionalities(PreferenceStore store) {
        isNailLiveEnabled = store.getBoolean("4dc308f1-eada-4e49-aa1e-0b3bfd3d509e", true);
        isNailPhotoEnabled = store.getBoolean("25f91c6e-7522-4294-8a86-c2349ecfa982", true);
        isRingLiveEnabled = store.getBoolean("adbd8b48-5bcb-465b-9079-c0ad816007b5", true);
        isRingPhotoEnabled = store.getBoolean("ca796e8e-5512-43a9-baa7-8cfafb16051c", true);
        isWatchLiveEnabled = store.getBoolean("9fb8b2f9-c36b-4bdf-ae05-ba0ac6a4eeea", true);
        isWatchPhotoEnabled = store.getBoolean("05b09271-4b74-40f1-8281-752cee3036c2", true);
        isBraceletLiveEnabled = store.getBoolean("6e526351-5032-48d2-8f3e-961c82d8af39", true);
        isBraceletPhotoEnabled = store.getBoolean("8a4482f9-6238-4c9d-a238-14fca3e7abab", true);
        isJewelryLiveEnabled = store.getBoolean("46b597e9-62f2-4b6b-9503-f8166528db97", true);
        isJewelryPhotoEnabled = store.getBoolean("772a8c80-37ad-4fec-81d0-30da76c322e2", true);
    }

    /**
     * Turns every feature off without reading any store.
     */
    HandFunctionalities() {
        isNailLiveEnabled = false;
        isNailPhotoEnabled = false;
        isRingLiveEnabled = false;
        isRingPhotoEnabled = false;
        isWatchLiveEnabled = false;
        isWatchPhotoEnabled = false;
        isBraceletLiveEnabled = false;
        isBraceletPhotoEnabled = false;
        isJewelryLiveEnabled = false;
        isJewelryPhotoEnabled = false;
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper("HandFunctionalities")
                .add("isNailLiveEnabled", isNailLiveEnabled)
                .add("isNailPhotoEnabled", isNailPhotoEnabled)
                .add("isRingLiveEnabled", isRingLiveEnabled)
                .add("isRingPhotoEnabled", isRingPhotoEnabled)
                .add("isWatchLiveEnabled", isWatchLiveEnabled)
                .add("isWatchPhotoEnabled", isWatchPhotoEnabled)
                .add("isBraceletLiveEnabled", isBraceletLiveEnabled)
                .add("isBraceletPhotoEnabled", isBraceletPhotoEnabled)
                .add("isJewelryLiveEnabled", isJewelryLiveEnabled)
                .add("isJewelryPhotoEnabled", isJewelryPhotoEnabled)
                .toString();
    }
}
