package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

/**
 * What to apply: a product (with one of its SKUs) or a SKU set, and for some effects a parameter
 * such as the ring's position.
 */
public final class VtoSetting {
    final String productGuid;
    final String skuGuid;
    final String skuSetGuid;
    final String wearingStyleGuid;
    final Parameter parameter;
    // A setting names no pattern or palette of its own: the SKU's are looked up when it is applied.
    final String patternGuid = "";
    final String paletteId = "";

    private VtoSetting(Builder builder) {
        productGuid = builder.productGuid;
        skuGuid = builder.skuGuid;
        skuSetGuid = builder.skuSetGuid;
        wearingStyleGuid = builder.wearingStyleGuid;
        parameter = builder.parameter;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a copy of the given setting.
     */
    public static Builder builder(VtoSetting setting) {
        final Builder builder = new Builder();
        builder.productGuid = setting.productGuid;
        builder.skuGuid = setting.skuGuid;
        builder.skuSetGuid = setting.skuSetGuid;
        builder.wearingStyleGuid = setting.wearingStyleGuid;
        builder.parameter = setting.parameter;
        return builder;
    }

    public String getProductGuid() {
        return productGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("VtoSetting")
                .add("productGuid", productGuid)
                .add("skuGuid", skuGuid)
                .add("skuSetGuid", skuSetGuid)
                .add("wearingStyleGuid", wearingStyleGuid)
                .add("parameter", parameter)
                .toString();
    }

    /**
     * Effect details that a setting carries, such as {@link RingParameter}.
     */
    public interface Parameter {
    }

    public static final class Builder {
        private String productGuid = "";
        private String skuGuid = "";
        private String skuSetGuid = "";
        private String wearingStyleGuid = "";
        private Parameter parameter;

        private Builder() {
        }

        public Builder setProductGuid(String productGuid) {
            this.productGuid = productGuid;
            return this;
        }

        public Builder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public Builder setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
            return this;
        }

        public Builder setWearingStyleGuid(String wearingStyleGuid) {
            this.wearingStyleGuid = wearingStyleGuid;
            return this;
        }

        public Builder setParameter(Parameter parameter) {
            this.parameter = parameter;
            return this;
        }

        /**
         * @throws IllegalArgumentException when none of the product, SKU and SKU set GUIDs is set
         */
        public VtoSetting build() {
            if (TextUtils.isEmpty(productGuid) && TextUtils.isEmpty(skuGuid) && TextUtils.isEmpty(skuSetGuid)) {
                throw new IllegalArgumentException("One of productGuid, skuGuid and skuSetGuid must be set.");
            }
            return new VtoSetting(this);
        }
    }
}
