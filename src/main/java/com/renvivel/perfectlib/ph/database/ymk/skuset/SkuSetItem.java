/*
 * Immutable row of an item table, linking a SKU set id to a SKU GUID and an item GUID, with
 * metadata kept as raw text. SkuSetItemDao and SkuSetListItemDao build it from cursor rows through
 * SkuSetItemBuilder and write it back through toContentValues.
 */
package com.renvivel.perfectlib.ph.database.ymk.skuset;

import android.content.ContentValues;

public final class SkuSetItem {

    private final String skuSetId;
    private final String skuGuid;
    private final String itemGuid;
    private final String metadata;

    public SkuSetItem(SkuSetItemBuilder builder) {
        this.skuSetId = builder.skuSetId;
        this.skuGuid = builder.skuGuid;
        this.itemGuid = builder.itemGuid;
        this.metadata = builder.metadata;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    /**
     * The keys use SkuSetId with a lower-case d, matching the item-table queries rather than the
     * SkuSetID column of SkuSet rows. Metadata is stored as given, with no JSON conversion.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("SkuSetId", skuSetId);
        cv.put("SkuGuid", skuGuid);
        cv.put("ItemGuid", itemGuid);
        cv.put("Metadata", metadata);
        return cv;
    }

    /**
     * Only skuSetId is fixed at construction. Fields whose setters are never called stay null and
     * are written as NULL by toContentValues.
     */
    public static final class SkuSetItemBuilder {
        private final String skuSetId;
        private String skuGuid;
        private String itemGuid;
        private String metadata;

        public SkuSetItemBuilder(String skuSetId) {
            this.skuSetId = skuSetId;
        }

        public SkuSetItemBuilder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public SkuSetItemBuilder setItemGuid(String itemGuid) {
            this.itemGuid = itemGuid;
            return this;
        }

        public SkuSetItemBuilder setMetadata(String metadata) {
            this.metadata = metadata;
            return this;
        }

        public SkuSetItem build() {
            return new SkuSetItem(this);
        }
    }
}
