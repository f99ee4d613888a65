/*
 * Immutable SKU record, filled either field by field through its Builder or from a SkuMetadata,
 * which flattens itself into ContentValues for a table row. The metadata constructor serializes
 * the info and extraInfo objects to JSON strings and always starts isDefault and isDeleted at 0.
 * Builder defaults are empty strings and -1, so a field left unset is not null. EMPTY, with an
 * empty GUID and all other defaults, is what SkuDbHelper.findSku returns when no SKU matches.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;

import com.renvivel.common.gson.GsonHelper;

public final class Sku {
    /**
     * Shared sentinel: findSku hands back this same instance on a miss, so identity comparison
     * with EMPTY detects that case.
     */
    public static final Sku EMPTY = newBuilder().setSkuGuid("").build();
    private final long skuId;
    private final String type;
    private final String subType;
    private final String skuName;
    private final String skuLongName;
    private final String skuGuid;
    private final String vendor;
    private final long startDate;
    private final long endDate;
    private final long lastModified;
    private final long customerId;
    /**
     * productId is kept on the object, but toContentValues does not write it, so it is absent from
     * the row values built there.
     */
    private final String productId;
    private final String extraInfo;
    private final String info;
    /**
     * Stored as int flags, 1 for true and 0 for false; the Builder setters turn any other input
     * into 0.
     */
    private final int isDefault;
    private final int isDeleted;
    private final String hidden;

    private Sku(Builder builder) {
        skuId = builder.skuId;
        type = builder.type;
        subType = builder.subType;
        skuName = builder.skuName;
        skuLongName = builder.skuLongName;
        skuGuid = builder.skuGuid;
        vendor = builder.vendor;
        startDate = builder.startDate;
        endDate = builder.endDate;
        lastModified = builder.lastModified;
        customerId = builder.customerId;
        productId = builder.productId;
        info = builder.info;
        extraInfo = builder.extraInfo;
        isDefault = builder.isDefault;
        isDeleted = builder.isDeleted;
        hidden = builder.hidden;
    }

    /**
     * Copies the metadata field by field, except info and extraInfo. Those go through a Gson
     * instance configured to drop empty strings, so the stored text is JSON rather than the raw
     * objects. isDefault and isDeleted are fixed at 0, so a SKU built from metadata starts as
     * neither default nor deleted.
     */
    public Sku(SkuMetadata skuMetadata) {
        skuId = skuMetadata.skuId;
        type = skuMetadata.type;
        subType = skuMetadata.subType;
        skuName = skuMetadata.skuName;
        skuLongName = skuMetadata.skuLongName;
        skuGuid = skuMetadata.skuGUID;
        vendor = skuMetadata.vendor;
        startDate = skuMetadata.startDate;
        endDate = skuMetadata.endDate;
        lastModified = skuMetadata.lastModified;
        customerId = skuMetadata.customerId;
        productId = skuMetadata.productId;
        info = GsonHelper.GSON_NO_EMPTY_STRING.toJson(skuMetadata.info);
        extraInfo = GsonHelper.GSON_NO_EMPTY_STRING.toJson(skuMetadata.extraInfo);
        isDefault = 0;
        isDeleted = 0;
        hidden = skuMetadata.hidden;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final long getSkuId() {
        return skuId;
    }

    public final String getSubType() {
        return subType;
    }

    public final String getSkuName() {
        return skuName;
    }

    public final String getSkuLongName() {
        return skuLongName;
    }

    public final String getVendor() {
        return vendor;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final String getInfo() {
        return info;
    }

    public final String getSkuGuid() {
        return skuGuid;
    }

    public final String getType() {
        return type;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Some column names differ from field names: skuName goes to name, skuLongName to longName,
     * type to featureType and subType to featureSubtype. Code that maps rows back to a Sku must
     * use the column names.
     */
    public final ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("skuId", skuId);
        cv.put("skuGuid", skuGuid);
        cv.put("name", skuName);
        cv.put("longName", skuLongName);
        cv.put("isDefault", isDefault);
        cv.put("vendor", vendor);
        cv.put("startDate", startDate);
        cv.put("endDate", endDate);
        cv.put("featureType", type);
        cv.put("featureSubtype", subType);
        cv.put("lastModified", lastModified);
        cv.put("info", info);
        cv.put("customerId", customerId);
        cv.put("isDeleted", isDeleted);
        cv.put("extraInfo", extraInfo);
        cv.put("hidden", hidden);

        return cv;
    }

    public static final class Builder {
        /**
         * -1 marks numeric fields that were never set, including the dates and the customer id.
         */
        private long skuId = -1L;
        private String type = "";
        private String subType = "";
        private String skuName = "";
        private String skuLongName = "";
        private String skuGuid = "";
        private String vendor = "";
        private long startDate = -1L;
        private long endDate = -1L;
        private long lastModified = -1L;
        private long customerId = -1L;
        private String productId = "";
        private String info = "";
        private String extraInfo = "";
        private int isDefault = 0; // 0:false, 1:true
        private int isDeleted = 0; // 0:false, 1:true
        private String hidden = "";

        private Builder() {
        }

        public final Builder setSkuId(long skuId) {
            this.skuId = skuId;
            return this;
        }

        public final Builder setType(String type) {
            this.type = type;
            return this;
        }

        public final Builder setSubType(String subType) {
            this.subType = subType;
            return this;
        }

        public final Builder setSkuName(String skuName) {
            this.skuName = skuName;
            return this;
        }

        public final Builder setSkuLongName(String skuLongName) {
            this.skuLongName = skuLongName;
            return this;
        }

        public final Builder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public final Builder setVendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        public final Builder setStartDate(long startDate) {
            this.startDate = startDate;
            return this;
        }

        public final Builder setEndDate(long endDate) {
            this.endDate = endDate;
            return this;
        }

        public final Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public final Builder setCustomerId(long customerId) {
            this.customerId = customerId;
            return this;
        }

        public final Builder setInfo(String jsonInfo) {
            this.info = jsonInfo;
            return this;
        }

        public final Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public final Builder setIsDefault(int isDefault) {
            // Normalizes to 0 or 1: for example, 1 stays 1, while 2 or -1 become 0.
            this.isDefault = isDefault == 1 ? 1 : 0;
            return this;
        }

        public final Builder setIsDeleted(int isDeleted) {
            this.isDeleted = isDeleted == 1 ? 1 : 0;
            return this;
        }

        public final Builder setHidden(String hidden) {
            this.hidden = hidden;
            return this;
        }

        public final Sku build() {
            return new Sku(this);
        }
    }
}
