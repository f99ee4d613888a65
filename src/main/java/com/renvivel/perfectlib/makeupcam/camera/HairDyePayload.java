/*
 * Immutable hair dye values. The constructor takes a snapshot of the colors, and every getter
 * returns exactly what was stored. Nothing here checks ranges or pairs the pattern type with the
 * ombre values.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hair dye values: the tints of each color, the ombre shape and whether the colors swap ends. */
public final class HairDyePayload {
    private final List<Color> colors;
    private final YMKPrimitiveData.HairDyePatternType hairDyePatternType;
    private final boolean switchColor;
    private final float ombreLineOffset;
    private final float ombreRange;

    public HairDyePayload(List<Color> colors, YMKPrimitiveData.HairDyePatternType hairDyePatternType,
                          boolean switchColor, float ombreLineOffset, float ombreRange) {
        // Copying the list first means later changes to the caller's list don't reach this
        // payload. Wrapping it means callers of getColors can't add or remove colors. The Color
        // objects are shared, but their fields are final. A null list throws NullPointerException
        // here.
        this.colors = Collections.unmodifiableList(new ArrayList<>(colors));
        this.hairDyePatternType = hairDyePatternType;
        this.switchColor = switchColor;
        this.ombreLineOffset = ombreLineOffset;
        this.ombreRange = ombreRange;
    }

    public List<Color> getColors() {
        return colors;
    }

    public YMKPrimitiveData.HairDyePatternType getHairDyePatternType() {
        return hairDyePatternType;
    }

    public boolean isSwitchColor() {
        return switchColor;
    }

    public float getOmbreLineOffset() {
        return ombreLineOffset;
    }

    public float getOmbreRange() {
        return ombreRange;
    }

    /** The two tint levels of one hair dye color. */
    public static final class Color {
        /**
         * Both levels are kept exactly as passed, with no range check, so their scale is whatever
         * the caller used.
         */
        public final int firstTintLevel;
        public final int secondTintLevel;

        public Color(int firstTintLevel, int secondTintLevel) {
            this.firstTintLevel = firstTintLevel;
            this.secondTintLevel = secondTintLevel;
        }
    }
}
