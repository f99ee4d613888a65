/*
 * Per-mode store of what the live camera shows. It holds an EnumSet of enabled modes and one
 * EnumMap for each kind of value, and every method that touches them synchronizes on this
 * instance. A single put or get is atomic. A sequence of calls, such as enable followed by
 * putPatternGuid, is not atomic, so another thread can see the state between them. The template
 * lookups getPattern, getMasks and getPaletteColors keep no state here and pass straight to
 * TemplateUtils and TemplateCodec. The three eye-contact MutableIntegers are handed out by
 * reference and are changed outside this lock.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;
import com.renvivel.perfectlib.ymk.model.BeautyMode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the live camera shows now, per beauty mode: whether the mode is on, its pattern, palette,
 * SKU ids, colors and payload. The configurations write it when they are applied; the SDK reads
 * it back to report the applied makeup. Patterns, masks and palette colors come from the
 * templates.
 */
public final class LiveSettingCtrl {
    /**
     * MakeupColor's single-color constructor also starts its intensity at this value, so changing
     * it changes both defaults.
     */
    static final int DEFAULT_INTENSITY = 50;

    /**
     * Reading a mode that was never set returns null from every map getter; enabled does not use
     * null for unset.
     */
    private final Set<BeautyMode> enabled = EnumSet.noneOf(BeautyMode.class);
    private final Map<BeautyMode, String> patternGuids = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> paletteGuids = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> skuSetIds = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> skuGuids = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> skuItemGuids = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, Object> payloads = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, List<YMKPrimitiveData.MakeupColor>> makeupColors = new EnumMap<>(BeautyMode.class);
    private final MutableInteger eyeContactPyramidStartLevel = new MutableInteger();
    private final MutableInteger eyeContactPyramidLevelCount = new MutableInteger();
    private final MutableInteger eyeContactModelArraySize = new MutableInteger();
    private LiveParameters.Eyebrow.Setting eyebrowSetting;
    private YMKPrimitiveData.SourceType sourceType;
    private String lookID;
    private int faceOvalIntensity;

    /** The intensity of a mode whose colors set none. */
    public static int getDefaultIntensity(BeautyMode beautyMode) {
        // The same value, 50, for every mode: the argument does not change the result.
        return DEFAULT_INTENSITY;
    }

    public YMKPrimitiveData.Pattern getPattern(String patternId) {
        return TemplateUtils.getPattern(patternId);
    }

    public List<YMKPrimitiveData.Mask> getMasks(String patternId) {
        return TemplateUtils.getMasks(patternId);
    }

    public List<YMKPrimitiveData.MakeupColor> getPaletteColors(String paletteId) {
        return TemplateCodec.getColors(TemplateUtils.getPalette(paletteId));
    }

    public synchronized void enable(BeautyMode beautyMode) {
        enabled.add(beautyMode);
    }

    public synchronized void disable(BeautyMode beautyMode) {
        enabled.remove(beautyMode);
    }

    public synchronized boolean isEnabled(BeautyMode beautyMode) {
        return enabled.contains(beautyMode);
    }

    public synchronized Set<BeautyMode> getEnabledEffects() {
        // A copy lets the caller iterate without holding the lock, and later enable or disable
        // calls don't show in it. EnumSet.copyOf given an EnumSet also works when the set is
        // empty.
        return EnumSet.copyOf(enabled);
    }

    public synchronized void putPatternGuid(BeautyMode beautyMode, String patternGuid) {
        // A second put for the same mode replaces the first. Nothing here checks that the GUID
        // names an existing pattern.
        patternGuids.put(beautyMode, patternGuid);
    }

    public synchronized String getPatternGuid(BeautyMode beautyMode) {
        return patternGuids.get(beautyMode);
    }

    public synchronized void putPaletteGuid(BeautyMode beautyMode, String paletteGuid) {
        paletteGuids.put(beautyMode, paletteGuid);
    }

    public synchronized String getPaletteGuid(BeautyMode beautyMode) {
        return paletteGuids.get(beautyMode);
    }

    public synchronized void putSkuSetId(BeautyMode beautyMode, String skuSetId) {
        skuSetIds.put(beautyMode, skuSetId);
    }

    public synchronized String getSkuSetId(BeautyMode beautyMode) {
        return skuSetIds.get(beautyMode);
    }

    public synchronized void putSkuGuid(BeautyMode beautyMode, String skuGuid) {
        skuGuids.put(beautyMode, skuGuid);
    }

    public synchronized String getSkuGuid(BeautyMode beautyMode) {
        return skuGuids.get(beautyMode);
    }

    public synchronized void putSkuItemGuid(BeautyMode beautyMode, String skuItemGuid) {
        skuItemGuids.put(beautyMode, skuItemGuid);
    }

    public synchronized String getSkuItemGuid(BeautyMode beautyMode) {
        return skuItemGuids.get(beautyMode);
    }

    public synchronized void putPayload(BeautyMode beautyMode, Object payload) {
        // putPayload and setPayload write the same map, so the later call wins for a mode. Readers
        // such as FaceContourSettingHelper check the stored type with instanceof and treat any
        // other type as no payload.
        payloads.put(beautyMode, payload);
    }

    public synchronized void setPayload(BeautyMode beautyMode, BackgroundPayload payload) {
        payloads.put(beautyMode, payload);
    }

    public synchronized Object getPayload(BeautyMode beautyMode) {
        return payloads.get(beautyMode);
    }

    public synchronized void putMakeupColors(BeautyMode beautyMode, List<YMKPrimitiveData.MakeupColor> colors) {
        // The list is stored by reference, not copied, so a later change to the caller's list
        // shows in getMakeupColors.
        makeupColors.put(beautyMode, colors);
    }

    public synchronized void putMakeupColor(BeautyMode beautyMode, YMKPrimitiveData.MakeupColor color) {
        // Wrapped in an immutable one-element list, so getMakeupColors callers can't add to it the
        // way they could with a list stored by putMakeupColors.
        makeupColors.put(beautyMode, Collections.singletonList(color));
    }

    public synchronized List<YMKPrimitiveData.MakeupColor> getMakeupColors(BeautyMode beautyMode) {
        return makeupColors.get(beautyMode);
    }

    /**
     * The eye colour's size. No configuration keeps its setting's sizeIntensity, so it is that
     * setting's default, 0.
     */
    public int getSizeIntensity() {
        return 0;
    }

    public MutableInteger getEyeContactPyramidStartLevel() {
        // Each call returns the same instance without taking the lock, so writes through it from
        // other threads are not ordered by this class.
        return eyeContactPyramidStartLevel;
    }

    public MutableInteger getEyeContactPyramidLevelCount() {
        return eyeContactPyramidLevelCount;
    }

    public MutableInteger getEyeContactModelArraySize() {
        return eyeContactModelArraySize;
    }

    public synchronized void setEyebrowSetting(LiveParameters.Eyebrow.Setting eyebrowSetting) {
        this.eyebrowSetting = eyebrowSetting;
    }

    public synchronized LiveParameters.Eyebrow.Setting getEyebrowSetting() {
        return eyebrowSetting;
    }

    public synchronized void setFaceOvalIntensity(int faceOvalIntensity) {
        // Stored under the lock and replaced on each call.
        this.faceOvalIntensity = faceOvalIntensity;
    }

    public synchronized void setSourceType(YMKPrimitiveData.SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public synchronized void setLookID(String lookID) {
        this.lookID = lookID;
    }
}
