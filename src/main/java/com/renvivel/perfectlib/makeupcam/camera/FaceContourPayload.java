/*
 * Holds a pair of face contour settings, highlight and contour, plus a global intensity, and is
 * assembled through Builder. overrideAvailableValue lets a builder start from an earlier payload
 * while taking only the parts that payload set. updateSerialNumber stamps settings from a shared
 * counter so each one records the order in which it was first applied. validate requires at least
 * one of the two settings.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class FaceContourPayload implements PayloadValidator {

    /**
     * Used when the builder is never given an intensity.
     */
    public static final int DEFAULT_GLOBAL_INTENSITY = 50;

    private final Setting highlightSetting;
    private final Setting contourSetting;
    private final int globalIntensity;

    public Setting getHighlightSetting() {
        return highlightSetting;
    }

    public Setting getContourSetting() {
        return contourSetting;
    }

    public int getGlobalIntensity() {
        return globalIntensity;
    }

    private FaceContourPayload(
            Setting highlightSetting,
            Setting contourSetting,
            int globalIntensity) {

        this.highlightSetting = highlightSetting;
        this.contourSetting = contourSetting;
        this.globalIntensity = globalIntensity;
    }

    public static class Builder {
        private Setting highlightSetting;
        private Setting contourSetting;

        private int globalIntensity = DEFAULT_GLOBAL_INTENSITY;

        public Builder highlightSetting(Setting highlightSetting) {
            this.highlightSetting = highlightSetting;
            return this;
        }

        public Builder contourSetting(Setting contourSetting) {
            this.contourSetting = contourSetting;
            return this;
        }

        public Builder globalIntensity(int globalIntensity) {
            this.globalIntensity = globalIntensity;
            return this;
        }

        /**
         * Copies only the non-null settings of the given payload. Its global intensity is taken
         * only when at least one of them is non-null, so a payload with neither, or a null
         * argument, leaves this builder unchanged.
         */
        public Builder overrideAvailableValue(FaceContourPayload faceContourPayload) {
            if (faceContourPayload != null) {
                if (faceContourPayload.highlightSetting != null) {
                    this.highlightSetting = faceContourPayload.highlightSetting;
                    this.globalIntensity = faceContourPayload.globalIntensity;
                }
                if (faceContourPayload.contourSetting != null) {
                    this.contourSetting = faceContourPayload.contourSetting;
                    this.globalIntensity = faceContourPayload.globalIntensity;
                }
            }
            return this;
        }

        public FaceContourPayload create() {
            return new FaceContourPayload(highlightSetting, contourSetting, globalIntensity);
        }
    }

    /**
     * Draws one number per call, even when nothing gets stamped, and gives it to each setting
     * whose applySN is still INVALID_SERIAL_NUMBER. A setting stamped by an earlier call keeps its
     * number. For example, with the counter at 5, a new highlight gets 5, an already stamped
     * contour is left alone, and the counter moves to 6.
     */
    public final void updateSerialNumber() {
        final int serialNumber = Setting.SN_COUNTER.getAndIncrement();

        if (null != highlightSetting) {
            if (Setting.INVALID_SERIAL_NUMBER == highlightSetting.applySN) {
                highlightSetting.applySN = serialNumber;
            }
        }

        if (null != contourSetting) {
            if (Setting.INVALID_SERIAL_NUMBER == contourSetting.applySN) {
                contourSetting.applySN = serialNumber;
            }
        }
    }

    /**
     * Throws NullPointerException only when both settings are null; either one alone passes.
     */
    @Override
    public final void validate() {
        if (highlightSetting == null && contourSetting == null)
            throw new NullPointerException("highlight and contour setting are null");
    }

    public static class Setting {

        private final String skuSetId;
        private final String skuId;
        private final String patternId;
        private final String paletteId;
        private final String subPaletteId;
        /**
         * Not final because setMakeupColors replaces it, each time with a fresh immutable copy.
         */
        private List<YMKPrimitiveData.MakeupColor> makeupColors;
        private final ItemSubType itemSubType;
        private final int patternMaskIndex;
        private final int paletteColorIndex;

        /**
         * Shared by every setting in the process; AtomicInteger keeps the drawn numbers distinct
         * across threads.
         */
        public static final AtomicInteger SN_COUNTER = new AtomicInteger();
        public static final int INVALID_SERIAL_NUMBER = -1;

        /**
         * Stays INVALID_SERIAL_NUMBER until the enclosing payload's updateSerialNumber stamps it.
         */
        private int applySN;

        public int getApplySN() {
            return applySN;
        }

        /**
         * Lists.transform is a lazy view, so ImmutableList.copyOf is what builds each element once
         * through the MakeupColor copy constructor. The stored list is therefore unmodifiable, and
         * it is separate from the caller's list.
         */
        private static List<YMKPrimitiveData.MakeupColor> copyColors(List<YMKPrimitiveData.MakeupColor> makeupColors) {
            return ImmutableList.copyOf(Lists.transform(makeupColors, YMKPrimitiveData.MakeupColor::new));
        }

        private Setting(
                int applySN,
                String skuSetId,
                String skuId,
                String patternId,
                String paletteId,
                String subPaletteId,
                List<YMKPrimitiveData.MakeupColor> makeupColors,
                ItemSubType itemSubType,
                int patternMaskIndex,
                int paletteColorIndex) {
            this.applySN = applySN;
            this.skuSetId = skuSetId;
            this.skuId = skuId;
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.subPaletteId = subPaletteId;
            this.makeupColors = copyColors(makeupColors);
            this.itemSubType = itemSubType;
            this.patternMaskIndex = patternMaskIndex;
            this.paletteColorIndex = paletteColorIndex;
        }

        /**
         * New settings start unstamped, with applySN set to INVALID_SERIAL_NUMBER.
         */
        public Setting(
                String skuSetId,
                String skuId,
                String patternId,
                String paletteId,
                String subPaletteId,
                List<YMKPrimitiveData.MakeupColor> makeupColors,
                ItemSubType itemSubType,
                int patternMaskIndex,
                int paletteColorIndex) {

            this(INVALID_SERIAL_NUMBER, skuSetId, skuId, patternId, paletteId, subPaletteId, makeupColors, itemSubType, patternMaskIndex, paletteColorIndex);
        }

        /**
         * Keeps the other setting's serial number, so a copy of an applied setting counts as
         * already stamped; the color list is rebuilt through copyColors.
         */
        public Setting(Setting other) {
            this(other.applySN, other.skuSetId, other.skuId, other.patternId, other.paletteId, other.subPaletteId, other.makeupColors, other.itemSubType, other.patternMaskIndex, other.paletteColorIndex);
        }

        public String getSkuSetId() {
            return skuSetId;
        }

        public String getSkuId() {
            return skuId;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public String getSubPaletteId() {
            return subPaletteId;
        }

        public List<YMKPrimitiveData.MakeupColor> getMakeupColors() {
            return makeupColors;
        }

        public void setMakeupColors(List<YMKPrimitiveData.MakeupColor> makeupColors) {
            this.makeupColors = copyColors(makeupColors);
        }

        public ItemSubType getItemSubType() {
            return itemSubType;
        }

        public int getPatternMaskIndex() {
            return patternMaskIndex;
        }

        public int getPaletteColorIndex() {
            return paletteColorIndex;
        }
    }
}
