/*
 * Carries the settings for one hand try-on item: its effect and ids, obb path, look id, three
 * distance ratios, rigid-body and adaptive-rotate flags, and ring position. A caller gets a
 * builder from builder(), which fixes the effect, product id and sku guid, chains setters, and
 * then calls build(), which hands the builder to the constructor. In the builder, obbPath is the
 * only field that starts as null, so it must be set before build(). skuSetId and lookId default to
 * empty strings, and ringPosition defaults to RING_FINGER. All fields are final, so an instance
 * does not change after it is built.
 */
package com.renvivel.perfectlib.ph.utility;

import com.renvivel.perfectlib.PerfectEffect;
import com.renvivel.perfectlib.RingPosition;
import com.renvivel.perfectlib.VtoSetting;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

public final class HandParameter implements VtoSetting.Parameter {
    public final PerfectEffect effect;
    public final String skuSetId;
    public final String productId;
    public final String skuGuid;
    public final String obbPath;
    public final String lookId;
    public final float objectDistanceRatio;
    public final boolean isRigidBody;
    public final float objectDistanceRatioBack;
    public final float objectDistanceRatioPalm;
    public final boolean adaptiveRotate;
    public final RingPosition ringPosition;

    /**
     * Only the six String and effect fields are null-checked. The floats and flags are copied
     * without any range check, and ringPosition is copied as given, so a null from setRingPosition
     * ends up here unchanged.
     */
    public HandParameter(HandParameterBuilder builder) {
        effect = Objects.requireNonNull(builder.effect, "perfectEffect can't be null");
        skuSetId = Objects.requireNonNull(builder.skuSetId, "skuSetId can't be null");
        productId = Objects.requireNonNull(builder.productId, "productId can't be null");
        skuGuid = Objects.requireNonNull(builder.skuGuid, "skuGuid can't be null");
        obbPath = Objects.requireNonNull(builder.obbPath, "obbPath can't be null");
        lookId = Objects.requireNonNull(builder.lookId, "lookId can't be null");
        objectDistanceRatio = builder.objectDistanceRatio;
        isRigidBody = builder.isRigidBody;
        objectDistanceRatioBack = builder.objectDistanceRatioBack;
        objectDistanceRatioPalm = builder.objectDistanceRatioPalm;
        adaptiveRotate = builder.adaptiveRotate;
        ringPosition = builder.ringPosition;
    }

    /**
     * Creates a builder for {@link HandParameter}
     *
     * @param perfectEffect the effect that parameter associated.
     * @param productId     the product id
     * @param skuGuid       the sku guid
     * @return the created builder
     */
    public static HandParameterBuilder builder(PerfectEffect perfectEffect, String productId, String skuGuid) {
        return new HandParameterBuilder(perfectEffect, productId, skuGuid);
    }

    @Override
    public final String toString() {
        // Lists every field except lookId.
        return MoreObjects.toStringHelper("HandParameter")
                .add("type", effect)
                .add("skuSetId", skuSetId)
                .add("productId", productId)
                .add("skuGuid", skuGuid)
                .add("obbPath", obbPath)
                .add("objectDistanceRatio", objectDistanceRatio)
                .add("isRigidBody", isRigidBody)
                .add("objectDistanceRatioBack", objectDistanceRatioBack)
                .add("objectDistanceRatioPalm", objectDistanceRatioPalm)
                .add("adaptiveRotate", adaptiveRotate)
                .add("ringPosition", ringPosition)
                .toString();
    }

    /**
     * {@link HandParameter}'s builder.
     */
    public static final class HandParameterBuilder {
        /**
         * The empty default lets the constructor's null check pass when setSkuSetId is never
         * called.
         */
        private String skuSetId = "";
        private final String productId;
        private final String skuGuid;
        private final PerfectEffect effect;
        /**
         * Has no default, so it stays null until setObbPath is called, and build() fails while it
         * is null.
         */
        private String obbPath;
        private String lookId = "";
        /**
         * The ratios and flags that are never set keep Java's defaults of 0.0f and false.
         */
        private float objectDistanceRatio;
        private boolean isRigidBody;
        private float objectDistanceRatioBack;
        private float objectDistanceRatioPalm;
        private boolean adaptiveRotate;
        /**
         * Used when setRingPosition is not called.
         */
        private RingPosition ringPosition = RingPosition.RING_FINGER;

        /**
         * This constructor is package-private, so outside code creates builders through
         * HandParameter.builder().
         */
        HandParameterBuilder(PerfectEffect perfectEffect, String productId, String skuGuid) {
            effect = perfectEffect;
            this.productId = productId;
            this.skuGuid = skuGuid;
        }

        /**
         * Sets the obbPath.
         *
         * @param path the obbPath
         * @return this builder
         */
        public final HandParameterBuilder setObbPath(String path) {
            obbPath = Objects.requireNonNull(path, "obbPath can't be null");
            return this;
        }

        /**
         * Sets the skuSetId.
         *
         * @param skuSetId the skuSetId
         * @return this builder
         */
        public final HandParameterBuilder setSkuSetId(String skuSetId) {
            // The null check fails fast here instead of in the constructor.
            this.skuSetId = Objects.requireNonNull(skuSetId, "skuSetId can't be null");
            return this;
        }

        /**
         * Sets objectDistanceRatio
         *
         * @param distanceRatio the object distance ratio
         * @return this builder
         */
        public final HandParameterBuilder setObjectDistanceRatio(float distanceRatio) {
            objectDistanceRatio = distanceRatio;
            return this;
        }

        /**
         * Sets the ringPosition
         *
         * @param position position of ring
         * @return this builder
         */
        public final HandParameterBuilder setRingPosition(RingPosition position) {
            // Unlike the String setters, this does not check for null.
            ringPosition = position;
            return this;
        }

        /**
         * Sets whether the object is a rigid body.
         *
         * @param rigidBody the rigid body flag
         * @return this builder
         */
        public final HandParameterBuilder setRigidBody(boolean rigidBody) {
            this.isRigidBody = rigidBody;
            return this;
        }

        /**
         * Creates a {@link HandParameter} based on the fields already set in this builder.
         *
         * @return the created {@link HandParameter} object.
         */
        public final HandParameter build() {
            // Each call creates a new HandParameter from the builder's current values, so the
            // builder can be changed and built again. Throws NullPointerException if obbPath is
            // unset or builder() was given a null.
            return new HandParameter(this);
        }

        /**
         * Sets the objectDistanceRatioBack.
         */
        public final HandParameterBuilder setObjectDistanceRatioBack(float objectDistanceRatioBack) {
            this.objectDistanceRatioBack = objectDistanceRatioBack;
            return this;
        }

        /**
         * Sets the lookGuid.
         */
        public final HandParameterBuilder setLookId(String lookGuid) {
            // The value is stored as lookId, although the parameter and the error message both say
            // lookGuid.
            this.lookId = Objects.requireNonNull(lookGuid, "lookGuid can't be null");
            return this;
        }

        /**
         * Sets adaptiveRotate.
         */
        public final HandParameterBuilder setAdaptiveRotate(boolean adaptiveRotate) {
            this.adaptiveRotate = adaptiveRotate;
            return this;
        }

        /**
         * Sets the objectDistanceRatioPalm.
         */
        public final HandParameterBuilder setObjectDistanceRatioPalm(float objectDistanceRatioPalm) {
            this.objectDistanceRatioPalm = objectDistanceRatioPalm;
            return this;
        }
    }
}
