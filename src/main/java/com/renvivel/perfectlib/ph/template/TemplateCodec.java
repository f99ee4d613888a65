package com.renvivel.perfectlib.ph.template;

import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

/** Reads the values of template objects. */
public final class TemplateCodec {
    private TemplateCodec() {
    }

    /** The palette's colors; none for a missing palette. */
    public static List<YMKPrimitiveData.MakeupColor> getColors(YMKPrimitiveData.Palette palette) {
        return palette == null ? Collections.emptyList() : palette.getColors();
    }
}
