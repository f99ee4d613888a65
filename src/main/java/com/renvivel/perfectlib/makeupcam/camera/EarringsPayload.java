package com.renvivel.perfectlib.makeupcam.camera;

import java.util.ArrayList;
import java.util.List;

/** The earring patterns worn on the left and on the right ear. */
public final class EarringsPayload implements PayloadValidator {
    public final List<Pattern> patternsLeft;
    public final List<Pattern> patternsRight;

    public EarringsPayload(List<Pattern> patternsLeft, List<Pattern> patternsRight) {
        this.patternsLeft = new ArrayList<>(patternsLeft);
        this.patternsRight = new ArrayList<>(patternsRight);
    }

    /** At least one ear needs an earring. */
    @Override
    public void validate() {
        if (patternsLeft.isEmpty() && patternsRight.isEmpty()) {
            throw new IllegalArgumentException("no earring pattern");
        }
    }

    public static final class Pattern {
        public final String patternGuid;

        public Pattern(String patternGuid) {
            this.patternGuid = patternGuid;
        }
    }
}
