package com.renvivel.perfectlib.makeupcam.template;

import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;

import java.util.List;

/** Fixes of template values that older templates leave out. */
public final class TemplateWorkarounds {
    private TemplateWorkarounds() {
    }

    /** Colors whose template sets no intensity (a negative one) take the default. */
    public static void applyDefaultIntensity(List<YMKPrimitiveData.MakeupColor> colors, int defaultIntensity) {
        for (YMKPrimitiveData.MakeupColor color : colors) {
            if (color.getIntensity() < 0) {
                color.setIntensity(defaultIntensity);
            }
        }
    }

    /** Every color takes the default intensity when none of them sets one. */
    public static void fillDefaultIntensity(List<YMKPrimitiveData.MakeupColor> colors, int defaultIntensity) {
        for (YMKPrimitiveData.MakeupColor color : colors) {
            if (color.getIntensity() >= 0) {
                return;
            }
        }
        applyDefaultIntensity(colors, defaultIntensity);
    }

    /**
     * Color i takes intensities[i] when that is set (not negative); a color left without an
     * intensity takes the default.
     */
    public static void updateColors(List<YMKPrimitiveData.MakeupColor> colors, List<Integer> intensities,
                                    int defaultIntensity) {
        updateValidIntensitiesOnly(colors, intensities);
        applyDefaultIntensity(colors, defaultIntensity);
    }

    /** Color i takes intensities[i] when that is set (not negative); the others keep theirs. */
    public static void updateValidIntensitiesOnly(List<YMKPrimitiveData.MakeupColor> colors, List<Integer> intensities) {
        for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
            final Integer intensity = intensities.get(i);
            if (intensity != null && intensity >= 0) {
                colors.get(i).setIntensity(intensity);
            }
        }
    }
}
