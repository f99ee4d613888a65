/*
 * Holds one product's mask entry, made of a product guid, a last-modified stamp and a feature
 * type, as an immutable value that ProductMaskInfoDao stores in the ProductMaskList table.
 * Instances come only from the nested builder. The builder's string setters reject null, and
 * build() hands the builder to the private constructor, which rejects empty strings. fromSkuList
 * turns network ProductMaskSource entries into these values, and every value in one call gets the
 * same feature type.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.text.TextUtils;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.ProductListResponse;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.io.reactivex.Observable;

import java.util.List;
import java.util.Objects;

/**
 * Product mask info stored in the ProductMaskList table.
 */
public final class ProductMaskInfo {
    private final String productGuid;
    private final long lastModified;
    private final String featureType;

    private ProductMaskInfo(ProductMaskInfoBuilder builder) {
        // The builder defaults both strings to "", so a builder whose setProductGuid or
        // setFeatureType was never called fails here with IllegalArgumentException. lastModified
        // is not checked, so its default of -1 is kept.
        Preconditions.checkArgument(!TextUtils.isEmpty(builder.productGuid), "productGuid can't be empty");
        Preconditions.checkArgument(!TextUtils.isEmpty(builder.featureType), "featureType can't be empty");
        this.productGuid = builder.productGuid;
        this.lastModified = builder.lastModified;
        this.featureType = builder.featureType;
    }

    /**
     * Runs synchronously on the calling thread through blockingGet, and keeps the order of
     * skuList. An empty skuList gives an empty list. One source with an empty guid, or an empty
     * featureType, makes build throw, and blockingGet rethrows that error, so no list is returned.
     */
    public static List<ProductMaskInfo> fromSkuList(List<ProductListResponse.ProductMaskSource> skuList, String featureType) {
        return Observable.fromIterable(skuList).map(
                source -> new ProductMaskInfoBuilder()
                        .setProductGuid(source.getProductGuid())
                        .setLastModified(source.getLastModified())
                        .setFeatureType(featureType)
                        .build()).toList().blockingGet();
    }

    public final String getProductGuid() {
        return productGuid;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final String getFeatureType() {
        return featureType;
    }

    public static final class ProductMaskInfoBuilder {
        private String productGuid = "";
        /**
         * Stays -1 when setLastModified is never called, and nothing rejects that value.
         */
        private long lastModified = -1;
        private String featureType = "";

        public ProductMaskInfoBuilder() {
        }

        public final ProductMaskInfoBuilder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public final ProductMaskInfoBuilder setProductGuid(String productGuid) {
            this.productGuid = Objects.requireNonNull(productGuid);
            return this;
        }

        public final ProductMaskInfo build() {
            return new ProductMaskInfo(this);
        }

        public final ProductMaskInfoBuilder setFeatureType(String featureType) {
            this.featureType = Objects.requireNonNull(featureType);
            return this;
        }
    }

}
