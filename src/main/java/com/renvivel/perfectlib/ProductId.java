package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.MoreObjects;

/**
 * The ids of a product that an applier has on: its effect, product, SKU and SKU set GUIDs, each
 * "N/A" when it doesn't apply.
 */
public final class ProductId {
    private final PerfectEffect type;
    private final String productGuid;
    private final String skuGuid;
    private final String skuSetGuid;

    ProductId(EffectId effectId) {
        type = effectId.getType();
        productGuid = effectId.getProductGuid();
        skuGuid = effectId.getSkuGuid();
        skuSetGuid = effectId.getSkuSetGuid();
    }

    public PerfectEffect getType() {
        return type;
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
        return MoreObjects.toStringHelper("ProductId")
                .add("type", type)
                .add("productGuid", productGuid)
                .add("skuGuid", skuGuid)
                .add("skuSetGuid", skuSetGuid)
                .toString();
    }
}
