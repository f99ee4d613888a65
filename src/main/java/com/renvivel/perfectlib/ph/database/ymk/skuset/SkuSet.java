/*
 * Immutable record of one SKU set row, built through the nested SkuSetBuilder and turned into
 * ContentValues for SQLite writes. The DAOs in this package read a cursor row and feed each column
 * into a builder, passing metadata as JSON text through setMetadataJson, then call build. Writes
 * go the other way through toContentValues. Fields are copied once from the builder, so a built
 * SkuSet does not change when that builder is modified later. Any field the builder never set
 * stays null, false or 0.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import android.content.ContentValues;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

public final class SkuSet {

    private final String skuSetId;
    private final String type;
    private final String vendor;
    private final String customerId;
    private final long lastModified;
    private final String makeupVersion;
    private final SkuSetMetadata metadata;
    private final boolean isDeleted;

    public SkuSet(SkuSetBuilder actionBuilder) {
        this.skuSetId = actionBuilder.skuSetId;
        this.type = actionBuilder.type;
        this.vendor = actionBuilder.vendor;
        this.customerId = actionBuilder.customerId;
        this.lastModified = actionBuilder.lastModified;
        this.makeupVersion = actionBuilder.makeupVersion;
        this.metadata = actionBuilder.metadata;
        this.isDeleted = actionBuilder.isDeleted;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    public long getLastModified() {
        return lastModified;
    }

    public SkuSetMetadata getMetadata() {
        return metadata;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * The column keys here must match the names the DAO read paths pass to getColumnIndex
     * (SkuSetID, Type, Vendor, CustomerId, LastModified, MakeupVersion, Metadata, IsDeleted). The
     * same SkuSet is written to and read from both the SkuSet and SkuSetList tables.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("SkuSetID", skuSetId);
        cv.put("Type", type);
        cv.put("Vendor", vendor);
        cv.put("CustomerId", customerId);
        cv.put("LastModified", lastModified);
        cv.put("MakeupVersion", makeupVersion);
        // Metadata is stored as JSON text, the form setMetadataJson parses when the row is read
        // back.
        cv.put("Metadata", GsonHelper.GSON_NO_EMPTY_STRING.toJson(metadata));
        // The flag is stored as 1 or 0, and the readers treat any value above 0 as deleted.
        cv.put("IsDeleted", isDeleted ? 1 : 0);
        return cv;
    }

    /**
     * skuSetId is fixed at construction, and every setter returns the builder for chaining. build
     * may be called more than once; each call gives a new SkuSet with the values the builder holds
     * at that moment.
     */
    public static final class SkuSetBuilder {
        private final String skuSetId;
        private String type;
        private String vendor;
        private String customerId;
        private long lastModified;
        private String makeupVersion;
        private SkuSetMetadata metadata;
        private boolean isDeleted;

        public SkuSetBuilder(String skuSetId) {
            this.skuSetId = skuSetId;
        }

        public SkuSetBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuSetBuilder setVendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        public SkuSetBuilder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public SkuSetBuilder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public SkuSetBuilder setMakeupVersion(String makeupVersion) {
            this.makeupVersion = makeupVersion;
            return this;
        }

        public SkuSetBuilder setMetadata(SkuSetMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Parses the stored JSON text into a SkuSetMetadata, replacing any metadata set earlier on
         * this builder.
         */
        public SkuSetBuilder setMetadataJson(String metadataJson) {
            this.metadata = GsonBaseResponse.GSON.fromJson(metadataJson, SkuSetMetadata.class);
            return this;
        }

        public SkuSetBuilder setDeleted(boolean deleted) {
            this.isDeleted = deleted;
            return this;
        }

        public SkuSet build() {
            return new SkuSet(this);
        }
    }

    /**
     * Fields start as empty strings, so an instance made by its constructor has "" rather than
     * null for name, thumbnail and shoppingUrl.
     */
    public static final class SkuSetMetadata {
        public String name = "";
        public String thumbnail = "";
        public String shoppingUrl = "";
    }

    private SkuSet() {
        this.skuSetId = "";
        this.type = "";
        this.vendor = "";
        this.customerId = "";
        this.lastModified = -1;
        this.makeupVersion = "";
        this.metadata = new SkuSetMetadata();
        this.isDeleted = false;
    }

    static {
        new SkuSet();
    }
}
