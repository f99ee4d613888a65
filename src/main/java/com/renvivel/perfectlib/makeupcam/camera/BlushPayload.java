/*
 * Blush values as immutable data: the payload holds a read-only copy of its Setting list, and each
 * Setting checks its ids for null and keeps its own copies of the colors.
 * EyeShadowLinerPayload.Setting extends Setting, so both share these final getters.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.jniproxy.VN_BlushType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Blush values: one setting per blush layer (pattern mask and palette color). */
public final class BlushPayload {
    private final List<Setting> settings;

    public BlushPayload(List<Setting> settings) {
        // Copies the list before wrapping it, so later changes to the caller's list don't change
        // the payload. A null list throws with the given message, and the Setting objects
        // themselves are shared, not copied.
        this.settings = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(settings, "settings == null")));
    }

    public final List<Setting> getSettings() {
        return settings;
    }

    /** The engine's texture type of a blush color's texture; only the matte texture is known to the engine. */
    public static VN_BlushType textureIdToType(String textureId) {
        return VN_BlushType.VN_BLUSH_MATTE;
    }

    public static class Setting {
        private final String patternId;
        private final String paletteId;
        private final String subPaletteId;
        private final int paletteColorIndex;
        private final int patternMaskIndex;
        private final List<YMKPrimitiveData.MakeupColor> colors;

        public Setting(String patternId, String paletteId, String subPaletteId, int paletteColorIndex,
                       int patternMaskIndex, List<YMKPrimitiveData.MakeupColor> colors) {
            this.patternId = Objects.requireNonNull(patternId, "patternId == null");
            this.paletteId = Objects.requireNonNull(paletteId, "paletteId == null");
            this.subPaletteId = Objects.requireNonNull(subPaletteId, "subPaletteId == null");
            this.paletteColorIndex = paletteColorIndex;
            this.patternMaskIndex = patternMaskIndex;
            // Builds a new MakeupColor from each given color instead of keeping the caller's
            // objects. A null list fails at requireNonNull, and neither index is checked against
            // any range.
            this.colors = new ArrayList<>();
            for (final YMKPrimitiveData.MakeupColor c : Objects.requireNonNull(colors, "colors == null")) {
                this.colors.add(new YMKPrimitiveData.MakeupColor(c));
            }
        }

        public final List<YMKPrimitiveData.MakeupColor> getColors() {
            // Callers get a read-only view, so the copy made in the constructor can't be changed
            // through it.
            return Collections.unmodifiableList(colors);
        }

        public final int getPaletteColorIndex() {
            return paletteColorIndex;
        }

        public final String getPaletteId() {
            return paletteId;
        }

        public final String getPatternId() {
            return patternId;
        }

        public final int getPatternMaskIndex() {
            return patternMaskIndex;
        }

        public final String getSubPaletteId() {
            return subPaletteId;
        }
    }
}
