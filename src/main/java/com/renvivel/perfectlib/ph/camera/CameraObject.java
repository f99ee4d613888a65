/*
 * Holds the immutable settings of one nail effect. Callers fill them in through
 * NailEffectPayloadBuilder, and build() hands the builder to the private constructor, which copies
 * every value. The constructor checks that a nail position was set and derives kind from the raw
 * texture mode string through PayloadKind.of. A builder can also start from an existing payload,
 * so a caller changes a few values and builds a new object instead of editing one. That copy
 * shares the same MakeupColor objects as the source payload.
 */
package com.renvivel.perfectlib.ph.camera;

import com.renvivel.perfectlib.NailPosition;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.template.TemplateUtils;

import java.util.Objects;

/**
 * The payload of a nail effect on one nail: its finish values, and for a textured finish the
 * texture mode, mask and pattern color. An EffectId keeps it, so the same nail can be applied again.
 */
public final class CameraObject {
    public final PayloadKind kind;
    public final NailPosition nailPosition;
    public final YMKPrimitiveData.MakeupColor color;
    public final YMKPrimitiveData.MakeupColor patternColor;
    public final int transparency;
    public final int roughness;
    public final int reflection;
    public final int contrast;
    public final int shimmerOpacity;
    public final int texturedGranularity;
    public final int shimmerGranularity;
    public final String finishType;
    public final String textureMode;
    public final String maskSrc;
    public final float tipRatio;

    /**
     * Runs only from build(). It throws NullPointerException when the builder never received a
     * nail position, so every payload has one; color, patternColor and the strings may still be
     * null.
     */
    private CameraObject(NailEffectPayloadBuilder builder) {
        // Kind is derived here rather than copied. A builder started from a payload and given a
        // new texture mode therefore gets a kind that matches the new mode.
        kind = PayloadKind.of(builder.textureMode);
        nailPosition = Objects.requireNonNull(builder.nailPosition, "nailPosition can't be null");
        color = builder.color;
        patternColor = builder.patternColor;
        transparency = builder.transparency;
        roughness = builder.roughness;
        reflection = builder.reflection;
        contrast = builder.contrast;
        shimmerOpacity = builder.shimmerOpacity;
        texturedGranularity = builder.texturedGranularity;
        shimmerGranularity = builder.shimmerGranularity;
        finishType = builder.finishType;
        // The raw mode string is kept exactly as given, case included, even though kind matched it
        // ignoring case. For example "Nail_Art" keeps that spelling while kind is NAIL_ART.
        textureMode = builder.textureMode;
        maskSrc = builder.maskSrc;
        tipRatio = builder.tipRatio;
    }

    /**
     * The pattern's texture mode: a plain polish color needs no mask, nail art lays its mask on the
     * nail, and the tip kinds draw a nail tip from a shape (tinted with the pattern color) or from
     * an image. A missing or unknown mode is a polish color.
     */
    public enum PayloadKind {
        POLISH_COLOR("polish_color"),
        NAIL_ART("nail_art"),
        TIP_SHAPE("tip_shape"),
        TIP_IMAGE("tip_image"),
        ;

        public final String mode;

        PayloadKind(String mode) {
            this.mode = mode;
        }

        /**
         * Matches ignoring case, so "TIP_IMAGE" gives TIP_IMAGE. Null, empty or any unlisted mode
         * matches no constant, because equalsIgnoreCase returns false for them, and falls through
         * to POLISH_COLOR.
         */
        static PayloadKind of(String mode) {
            for (PayloadKind kind : values()) {
                if (kind.mode.equalsIgnoreCase(mode)) {
                    return kind;
                }
            }
            return POLISH_COLOR;
        }

        public boolean isNailArt() {
            return this == NAIL_ART;
        }

        public boolean isNailTip() {
            return this == TIP_SHAPE || this == TIP_IMAGE;
        }
    }

    /**
     * Collects the payload values through chained setters, each returning this same builder. Unset
     * ints and tipRatio stay 0 and finishType starts as "", while textureMode, maskSrc and both
     * colors start null. The nail position must be set before build().
     */
    public static final class NailEffectPayloadBuilder {
        private NailPosition nailPosition;
        private YMKPrimitiveData.MakeupColor color;
        private YMKPrimitiveData.MakeupColor patternColor;
        private int transparency;
        private int roughness;
        private int reflection;
        private int contrast;
        private int shimmerOpacity;
        private int texturedGranularity;
        private int shimmerGranularity;
        private String finishType = "";
        private String textureMode;
        private String maskSrc;
        private float tipRatio;

        public NailEffectPayloadBuilder() {
        }

        /**
         * Starts from a copy of the given payload.
         */
        public NailEffectPayloadBuilder(CameraObject payload) {
            // Copies field references, so the new builder and the source payload point at the same
            // color objects. The kind isn't copied, because build() derives it again from
            // textureMode.
            nailPosition = payload.nailPosition;
            color = payload.color;
            patternColor = payload.patternColor;
            transparency = payload.transparency;
            roughness = payload.roughness;
            reflection = payload.reflection;
            contrast = payload.contrast;
            shimmerOpacity = payload.shimmerOpacity;
            texturedGranularity = payload.texturedGranularity;
            shimmerGranularity = payload.shimmerGranularity;
            finishType = payload.finishType;
            textureMode = payload.textureMode;
            maskSrc = payload.maskSrc;
            tipRatio = payload.tipRatio;
        }

        public NailEffectPayloadBuilder nailPosition(NailPosition nailPosition) {
            this.nailPosition = nailPosition;
            return this;
        }

        public NailEffectPayloadBuilder color(YMKPrimitiveData.MakeupColor color) {
            this.color = color;
            return this;
        }

        /**
         * The pattern's color text; empty or null leaves no pattern color.
         */
        public NailEffectPayloadBuilder patternColor(String patternColor) {
            // A non-empty string is parsed by TemplateUtils.parseColor and wrapped in a new
            // MakeupColor. Unlike color(), this takes text rather than a ready color object.
            this.patternColor = patternColor == null || patternColor.isEmpty() ? null
                    : new YMKPrimitiveData.MakeupColor(TemplateUtils.parseColor(patternColor));
            return this;
        }

        public NailEffectPayloadBuilder transparency(int transparency) {
            this.transparency = transparency;
            return this;
        }

        public NailEffectPayloadBuilder roughness(int roughness) {
            this.roughness = roughness;
            return this;
        }

        public NailEffectPayloadBuilder reflection(int reflection) {
            this.reflection = reflection;
            return this;
        }

        public NailEffectPayloadBuilder contrast(int contrast) {
            this.contrast = contrast;
            return this;
        }

        public NailEffectPayloadBuilder shimmerOpacity(int shimmerOpacity) {
            this.shimmerOpacity = shimmerOpacity;
            return this;
        }

        public NailEffectPayloadBuilder texturedGranularity(int texturedGranularity) {
            this.texturedGranularity = texturedGranularity;
            return this;
        }

        public NailEffectPayloadBuilder shimmerGranularity(int shimmerGranularity) {
            this.shimmerGranularity = shimmerGranularity;
            return this;
        }

        public NailEffectPayloadBuilder finishType(String finishType) {
            this.finishType = finishType;
            return this;
        }

        public NailEffectPayloadBuilder textureMode(String textureMode) {
            this.textureMode = textureMode;
            return this;
        }

        public NailEffectPayloadBuilder maskSrc(String maskSrc) {
            this.maskSrc = maskSrc;
            return this;
        }

        public NailEffectPayloadBuilder tipRatio(float tipRatio) {
            this.tipRatio = tipRatio;
            return this;
        }

        /**
         * Each call makes a new payload from the current builder values, so one builder can
         * produce several payloads. It throws when no nail position is set.
         */
        public CameraObject build() {
            return new CameraObject(this);
        }
    }
}
