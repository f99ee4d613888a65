/*
 * Carries a look's eyebrow values as an immutable set of seven int shape values plus an optional
 * shimmer. The constructor stores every argument as given, and the getters only return them.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.jniproxy.UIShimmer;

/** Eyebrow shape values of a look, and the shimmer drawn on the brows (null for none). */
public final class EyebrowPayload {
    private final int browCurvature;
    private final int browDefinition;
    private final int browHeadLocation;
    private final int browTailLocation;
    private final int browPositionX;
    private final int browPositionY;
    private final int browThickness;
    private final UIShimmer shimmer;

    /**
     * No value is checked against a range, and the order matters: head and tail location, then X
     * and Y position, then thickness. They are all ints, so swapped arguments still compile.
     */
    public EyebrowPayload(int browCurvature, int browDefinition, int browHeadLocation, int browTailLocation,
                          int browPositionX, int browPositionY, int browThickness, UIShimmer shimmer) {
        this.browCurvature = browCurvature;
        this.browDefinition = browDefinition;
        this.browHeadLocation = browHeadLocation;
        this.browTailLocation = browTailLocation;
        this.browPositionX = browPositionX;
        this.browPositionY = browPositionY;
        this.browThickness = browThickness;
        this.shimmer = shimmer;
    }

    public int getBrowCurvature() {
        return browCurvature;
    }

    public int getBrowDefinition() {
        return browDefinition;
    }

    public int getBrowHeadLocation() {
        return browHeadLocation;
    }

    public int getBrowTailLocation() {
        return browTailLocation;
    }

    public int getBrowPositionX() {
        return browPositionX;
    }

    public int getBrowPositionY() {
        return browPositionY;
    }

    public int getBrowThickness() {
        return browThickness;
    }

    /**
     * Returns the shimmer object passed in, not a copy; null means no shimmer.
     */
    public UIShimmer getShimmer() {
        return shimmer;
    }
}
