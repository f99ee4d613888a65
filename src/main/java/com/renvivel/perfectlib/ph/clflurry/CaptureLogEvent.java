/*
 * Builds the capture event, named "MCSDK_Capture", that records the effects on a taken picture.
 * The static helpers first set the event's feature and then hand their parameters to the inherited
 * apply helpers. setBeautyModes adds the user's makeup selections. createEvent or prepare then
 * returns the result of build().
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
 * Sent when a picture is taken: the effects that were on it. The fill methods set the feature.
 */
public final class CaptureLogEvent extends FeatureEvent {

    public CaptureLogEvent(YMKFeatures.EventFeature feature) {
        // The feature passed here is only a starting value, since each static helper below
        // overwrites it.
        super("MCSDK_Capture", feature);
    }

    public static void setAccessoryParameter(YMKFeatures.EventFeature feature, AccessoryParameter accessoryParameter, CaptureLogEvent event) {
        // The feature is set before the parameters are applied, so the event carries the caller's
        // feature rather than the one it was constructed with.
        event.setFeature(feature);
        applyEffectBase(accessoryParameter, event);
    }

    public static void fillHandParameters(List<HandParameter> handParameters, CaptureLogEvent event) {
        // Hand parameters always mark the event as Jewelry, whatever feature the event was
        // constructed with.
        event.setFeature(YMKFeatures.EventFeature.Jewelry);
        applyJewelryList(handParameters, event);
    }

    public static void setNailInfo(CLHandARFilter.HandARParameters params, CaptureLogEvent event) {
        // Nail parameters always mark the event as Nails.
        event.setFeature(YMKFeatures.EventFeature.Nails);
        applyNailParams(params, event);
    }

    public void setBeautyModes(List<BeautyMode> beautyModes, List<DataEditSourceRegistry.MakeupParams> params, List<Boolean> isSkuSetList) {
        putUserSelectFeatures(beautyModes, params, isSkuSetList);
    }

    /**
     * createEvent and prepare both return build(), so callers may use either.
     */
    public FeatureEvent createEvent() {
        return build();
    }

    public FeatureEvent prepare() {
        return build();
    }
}
