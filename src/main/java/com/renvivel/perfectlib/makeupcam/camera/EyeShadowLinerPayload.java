package com.renvivel.perfectlib.makeupcam.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Eye shadow or eye liner values: one setting per layer (pattern mask and palette color). */
public final class EyeShadowLinerPayload {
    private final List<Setting> settings;

    public EyeShadowLinerPayload(List<Setting> settings) {
        this.settings = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(settings, "settings == null")));
    }

    public final List<Setting> getSettings() {
        return settings;
    }

    /** The same values as a blush layer's. */
    public static final class Setting extends BlushPayload.Setting {
        public Setting(String patternId, String paletteId, String subPaletteId, int paletteColorIndex,
                       int patternMaskIndex, List<YMKPrimitiveData.MakeupColor> colors) {
            super(patternId, paletteId, subPaletteId, paletteColorIndex, patternMaskIndex, colors);
        }
    }
}
