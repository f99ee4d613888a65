package com.renvivel.perfectlib.ph.template;

import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The templates that the SDK holds, found by GUID. */
public final class TemplateUtils {
    private static final Map<String, YMKPrimitiveData.Pattern> patterns = new ConcurrentHashMap<>();
    private static final Map<String, List<YMKPrimitiveData.Mask>> masks = new ConcurrentHashMap<>();
    private static final Map<String, YMKPrimitiveData.Palette> palettes = new ConcurrentHashMap<>();

    private TemplateUtils() {
    }

    /** Makes a template's pattern, with its masks, and its palettes known by their GUIDs. */
    public static void insertTemplate(YMKPrimitiveData.Pattern pattern, List<YMKPrimitiveData.Mask> patternMasks,
                                      List<YMKPrimitiveData.Palette> patternPalettes) {
        patterns.put(pattern.getPatternID(), pattern);
        masks.put(pattern.getPatternID(), Collections.unmodifiableList(patternMasks));
        for (YMKPrimitiveData.Palette palette : patternPalettes) {
            palettes.put(palette.getPaletteGUID(), palette);
        }
    }

    public static YMKPrimitiveData.Pattern getPattern(String patternGuid) {
        return patternGuid == null ? null : patterns.get(patternGuid);
    }

    /** The pattern's masks; none for an unknown pattern. */
    public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid) {
        final List<YMKPrimitiveData.Mask> found = patternGuid == null ? null : masks.get(patternGuid);
        return found == null ? Collections.emptyList() : found;
    }

    public static YMKPrimitiveData.Palette getPalette(String paletteGuid) {
        return paletteGuid == null ? null : palettes.get(paletteGuid);
    }
}
