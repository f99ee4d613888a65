package com.renvivel.perfectlib.makeupcam.camera;

import java.util.ArrayList;
import java.util.List;

/** The earring patterns worn on the left and on the right ear. */
public final class EarringsPayload implements PayloadValidator {
    public final List<Pattern> patternsLeft;
    public final List<Pattern> patternsRight;
    /** The SKU set's wearing style that the earrings come from; "" for single SKUs. */
    public final String wearingStyleGuid;

    public EarringsPayload(List<Pattern> patternsLeft, List<Pattern> patternsRight) {
        this(patternsLeft, patternsRight, "");
    }

    public EarringsPayload(List<Pattern> patternsLeft, List<Pattern> patternsRight, String wearingStyleGuid) {
        this.patternsLeft = new ArrayList<>(patternsLeft);
        this.patternsRight = new ArrayList<>(patternsRight);
        this.wearingStyleGuid = wearingStyleGuid;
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
        /** The product (SKU) and the SKU item that the earring is. */
        public final String skuGuid;
        public final String skuItemGuid;

        public Pattern(String patternGuid) {
            this(patternGuid, "", "");
        }

        public Pattern(String patternGuid, String skuGuid, String skuItemGuid) {
            this.patternGuid = patternGuid;
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
        }
    }
}
