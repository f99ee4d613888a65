/*
 * Immutable link between a product GUID, one of its SKU GUIDs, a last-modified time and a feature
 * type. Objects come only from Builder, because the constructor is private. The constructor
 * rejects an empty product GUID, SKU GUID or feature type, and since the builder's defaults are
 * empty strings, callers must set all three. fromNetworkSkus flattens network responses into one
 * detail per SKU GUID, and ProductMaskDetailDao stores these objects and rebuilds them from rows.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.text.TextUtils;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.NetworkSkuResponse;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.io.reactivex.Observable;

import java.util.List;
import java.util.Objects;

public class ProductMaskDetail {

    private final String productGuid;

    private final String skuGuid;

    private final long lastModified;

    private final String featureType;

    private ProductMaskDetail(Builder builder) {
        // The checks run on the builder's fields, and null never reaches here because each string
        // setter calls requireNonNull.
        Preconditions.checkArgument(!TextUtils.isEmpty(builder.productGuid), "productGuid can't be empty");

        Preconditions.checkArgument(!TextUtils.isEmpty(builder.skuGuid), "skuGuid can't be empty");

        Preconditions.checkArgument(!TextUtils.isEmpty(builder.featureType), "featureType can't be empty");

        productGuid = builder.productGuid;
        skuGuid = builder.skuGuid;
        lastModified = builder.lastModified;
        featureType = builder.featureType;
    }

    /**
     * Each network SKU contributes one entry per GUID in its SKU info, all sharing its product
     * GUID and last-modified time plus the featureType passed in. For example, two responses with
     * 2 and 3 SKU GUIDs yield a list of 5. blockingGet makes the call synchronous, and an empty
     * input gives an empty list.
     */
    public static List<ProductMaskDetail> fromNetworkSkus(List<NetworkSkuResponse.NetworkSku> networkSkus, String featureType) {
        return Observable.fromIterable(networkSkus)
                .flatMap(networkSku -> Observable.fromIterable(networkSku.getSkuInfo().getSkuGuids())
                        .map(skuGuid -> new Builder().setProductGuid(networkSku.getProductGuid()).setSkuGuid(skuGuid).setLastModified(networkSku.getLastModified()).setFeatureType(featureType).build()))
                .toList()
                .blockingGet();
    }

    public final String getProductGuid() {
        return productGuid;
    }

    public final String getSkuGuid() {
        return skuGuid;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final String getFeatureType() {
        return featureType;
    }

    public static final class Builder {
        private String productGuid = "";

        private String skuGuid = "";

        /**
         * This stays at -1 when setLastModified is never called; unlike the strings, it is not
         * checked in the constructor.
         */
        private long lastModified = -1L;

        private String featureType = "";

        public final Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public final Builder setProductGuid(String productGuid) {
            this.productGuid = Objects.requireNonNull(productGuid);
            return this;
        }

        public final ProductMaskDetail build() {
            return new ProductMaskDetail(this);
        }

        public final Builder setSkuGuid(String skuGuid) {
            this.skuGuid = Objects.requireNonNull(skuGuid);
            return this;
        }

        public final Builder setFeatureType(String featureType) {
            this.featureType = Objects.requireNonNull(featureType);
            return this;
        }
    }
}
