/*
 * Holds the settings for one accessory try-on item: its effect, product id, sku guid and obb path.
 * A caller gets a builder from the static builder method, which fixes the first three values, sets
 * the obb path on it, and then passes the builder to the public constructor. The constructor
 * rejects any null value, so setObbPath must be called before the object is created.
 */
package com.renvivel.perfectlib.ph.utility;

import com.renvivel.perfectlib.PerfectEffect;
import com.renvivel.perfectlib.VtoSetting;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

import java.util.Objects;

public final class AccessoryParameter implements VtoSetting.Parameter {
    private PerfectEffect effect;
    public final String skuGuid;
    public final String productId;
    public final String obbPath;

    /**
     * The builder's obbPath starts as null, so constructing before setObbPath throws
     * NullPointerException with the obbPath message. A null effect, productId or skuGuid passes
     * through builder() unchecked and fails only here.
     */
    public AccessoryParameter(AccessoryParameterBuilder builder) {
        effect = Objects.requireNonNull(builder.effect, "perfectEffect can't be null");
        productId = Objects.requireNonNull(builder.productId, "productId can't be null");
        skuGuid = Objects.requireNonNull(builder.skuGuid, "skuGuid can't be null");
        obbPath = Objects.requireNonNull(builder.obbPath, "obbPath can't be null");
    }

    /**
     * Creates a builder for {@link AccessoryParameter}
     *
     * @param perfectEffect the effect that parameter associated.
     * @param productId     the product id
     * @param skuGuid       the sku guid
     * @return the created builder
     */
    public static AccessoryParameterBuilder builder(PerfectEffect perfectEffect, String productId, String skuGuid) {
        return new AccessoryParameterBuilder(perfectEffect, productId, skuGuid);
    }

    @Override
    public final String toString() {
        // The effect is printed under the label "type".
        return MoreObjects.toStringHelper("AccessoryParameter")
                .add("type", effect)
                .add("productId", productId)
                .add("skuGuid", skuGuid)
                .add("obbPath", obbPath)
                .toString();
    }

    /**
     * {@link AccessoryParameter}'s builder.
     */
    public static final class AccessoryParameterBuilder {
        private final String productId;
        private final String skuGuid;
        private final PerfectEffect effect;
        private String obbPath;

        AccessoryParameterBuilder(PerfectEffect perfectEffect, String productId, String skuGuid) {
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
        public final AccessoryParameterBuilder setObbPath(String path) {
            // Checking for null here makes a null path fail at the setter call rather than later
            // in the constructor.
            obbPath = Objects.requireNonNull(path, "obbPath can't be null");
            return this;
        }
    }
}
