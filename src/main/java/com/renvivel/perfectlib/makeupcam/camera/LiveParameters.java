/*
 * Namespace for values that live effects keep beside the filter so they can be read back later.
 * The private constructors leave Eyebrow.Setting as the only class that can be built.
 * LiveSettingCtrl stores one Setting through setEyebrowSetting and returns that same object from
 * getEyebrowSetting.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.jniproxy.UIShimmer;
import com.renvivel.perfectlib.jniproxy.VN_EyebrowMode;

/** The values of live effects that are kept beside the filter for reading back. */
public final class LiveParameters {
    /**
     * No instances: the class only groups nested types.
     */
    private LiveParameters() {
    }

    public static final class Eyebrow {
        private Eyebrow() {
        }

        /** The eyebrow as the live camera draws it. */
        public static final class Setting {
            public final VN_EyebrowMode mode;
            public final int intensity;
            public final int positionX;
            public final int positionY;
            public final int thickness;
            public final int curvature;
            public final int definition;
            public final float oversizeRatio;
            public final int headLocation;
            public final int tailLocation;
            public final boolean goldenRatio;
            public final boolean matchThickness;
            public final UIShimmer shimmer;

            /**
             * Each argument is stored as given, with no range checks and no copying. A null mode
             * or shimmer is accepted. The shimmer field is final, but it points at the caller's
             * UIShimmer object, so a later change to that object shows through this Setting.
             */
            public Setting(VN_EyebrowMode mode, int intensity, int positionX, int positionY, int thickness,
                           int curvature, int definition, float oversizeRatio, int headLocation, int tailLocation,
                           boolean goldenRatio, boolean matchThickness, UIShimmer shimmer) {
                this.mode = mode;
                this.intensity = intensity;
                this.positionX = positionX;
                this.positionY = positionY;
                this.thickness = thickness;
                this.curvature = curvature;
                this.definition = definition;
                this.oversizeRatio = oversizeRatio;
                this.headLocation = headLocation;
                this.tailLocation = tailLocation;
                this.goldenRatio = goldenRatio;
                this.matchThickness = matchThickness;
                this.shimmer = shimmer;
            }
        }
    }
}
