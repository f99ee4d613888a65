/*
 * Builds the apply event, named "MCSDK_Apply_Feature", for an effect that an applier has applied.
 * The constructor fixes the feature and records in the "source" parameter where the effect was
 * applied. Unlike the capture event's helpers, the static helpers here leave the feature unchanged
 * and only pass their parameters to the inherited apply helpers. The instance setters add a look
 * guid, a SKU set guid or the user's makeup selections.
 */
package com.renvivel.perfectlib.ph.clflurry;

import com.cyberlink.clgpuimage.hand.CLHandARFilter;
import com.renvivel.perfectlib.ph.kernelctrl.dataeditcenter.DataEditSourceRegistry;
import com.renvivel.perfectlib.ph.utility.AccessoryParameter;
import com.renvivel.perfectlib.ph.utility.HandParameter;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.YMKFeatures;

import java.util.List;

/**
 * Sent when an applier applies an effect: the feature, what was applied and where (live camera or
 * photo).
 */
public final class ClflurryEvent extends FeatureEvent {

    public ClflurryEvent(YMKFeatures.EventFeature feature, ClflurryEventParams eventParams) {
        super("MCSDK_Apply_Feature", feature);
        // The enum's string is stored, not its name; for example LIVE_CAM puts "live_cam". A null
        // eventParams throws NullPointerException here.
        mParams.put("source", eventParams.source);
    }

    /**
     * The feature stays the one given at construction, so callers choose it when they create the
     * event.
     */
    public static void putEffects(List<HandParameter> handParameters, ClflurryEvent event) {
        applyJewelryList(handParameters, event);
    }

    public static void putAccessoryParameter(AccessoryParameter accessoryParameter, ClflurryEvent event) {
        applyEffectBase(accessoryParameter, event);
    }

    public static void fillHandParameter(HandParameter handParameter, ClflurryEvent event) {
        applyEffectItem(handParameter, event);
    }

    public static void setNailInfo(CLHandARFilter.HandARParameters params, ClflurryEvent event) {
        applyNailParams(params, event);
    }

    public void setLookGuid(String lookGuid) {
        putLookGuid(lookGuid);
    }

    public void setSkuSetGuid(String skuSetGuid) {
        putSkuSetGuid(skuSetGuid);
    }

    /**
     * setBeautyModes and setEffectInfo both forward to the same inherited putUserSelectFeatures
     * call with the same arguments.
     */
    public void setBeautyModes(List<BeautyMode> beautyModes, List<DataEditSourceRegistry.MakeupParams> params, List<Boolean> isSkuSetList) {
        putUserSelectFeatures(beautyModes, params, isSkuSetList);
    }

    public void setEffectInfo(List<BeautyMode> beautyModes, List<DataEditSourceRegistry.MakeupParams> params, List<Boolean> isSkuSetList) {
        putUserSelectFeatures(beautyModes, params, isSkuSetList);
    }

    /**
     * Where the effect was applied.
     */
    public enum ClflurryEventParams {
        /**
         * These strings are the values written to the event's "source" parameter.
         */
        LIVE_CAM("live_cam"),
        PHOTO_EDITING("photo_editing");

        /**
         * Package-private, so the constructor above can read it directly.
         */
        final String source;

        ClflurryEventParams(String source) {
            this.source = source;
        }
    }
}
