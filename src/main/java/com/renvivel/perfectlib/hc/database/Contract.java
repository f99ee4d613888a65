/*
 * Gives, for tables of the content database, the column names as string arrays, either as public
 * constants or from getAllColumns methods that build a new array on each call. Several classes
 * take their list from a twin (SkuOnly from Sku, SkuItemOnly from SkuItem, SkuSetList from SkuSet
 * and so on), which matches tables that DatabaseOpenHelper creates with the same columns. The
 * lists leave out the autoincrement _id columns.
 */
package com.renvivel.perfectlib.hc.database;

/**
 * The columns of the YMK database tables, as the DAOs read and write them.
 */
public final class Contract {

    /**
     * Never instantiated; only the nested classes are used.
     */
    private Contract() {
    }

    public static final class BackgroundInfo {
        /**
         * A public static final array: all callers share one array object, so writing into an
         * element changes the list for every user.
         */
        public static final String[] ALL_COLUMNS = {"guid", "payload", "usageType", "expiredDate", "rootFolder", "version", "data", "isDeleted"};
    }

    public static final class DownloadImage {
        /**
         * This table has no primary key; a row is told apart by url, referenceId and type
         * together.
         */
        public static final String[] ALL_COLUMNS = {"url", "path", "referenceId", "type", "size"};
    }

    public static final class PaletteTextureInfo {
        /**
         * Returns a new array on each call, so a caller may change it without affecting others.
         */
        public static String[] getAllColumns() {
            return new String[]{"PaletteID", "TextureID", "ExtraData"};
        }
    }

    public static final class PatternInfo {
        public static String[] getAllColumns() {
            return new String[]{"GUID", "PatternType", "Name", "ThumbPath", "Source", "SupportMode", "Version", "ExtraData", "IsNew", "SkuGUID", "ExtStr1", "ExtStr2", "TextureSupportedMode", "HiddenInRoom", "Positions"};
        }
    }

    public static final class ProductMaskDetail {
        /**
         * No _id: a ProductMaskDetail row is keyed by the pair productGuid, skuGuid, which is
         * unique in the table.
         */
        public static final String[] ALL_COLUMNS = {"productGuid", "skuGuid", "lastModified", "featureType"};
    }

    public static final class ProductMaskList {
        public static final String[] ALL_COLUMNS = {"productGuid", "lastModified", "featureType"};
    }

    public static final class ShapeInfo {
        public static String[] getAllColumns() {
            return new String[]{"GUID", "Thumbnail", "ExtraData"};
        }
    }

    public static final class SkuItem {
        public static final String[] ALL_COLUMNS = {"itemGuid", "skuGuid", "isHot", "freeSampleUrl", "shoppingUrl", "moreInfoUrl", "itemDescription", "customerInfo", "itemThumbnailPath", "itemThumbnailIndexedPath", "itemPaletteThumbnail", "displayColorList", "colorNumber", "itemName", "itemLongName", "isIntensitySliderHidden", "isRadiusSliderHidden", "isHiddenIntensitySliderHidden", "isShineIntensitySliderHidden", "extraData", "isDeleted"};
    }

    public static final class SkuItemOnly {
        /**
         * The very same array object as SkuItem's, not a copy, since the SkuItemOnly table has the
         * same columns.
         */
        public static final String[] ALL_COLUMNS = SkuItem.ALL_COLUMNS;
    }

    public static final class Sku {
        public static final String[] ALL_COLUMNS = {"skuId", "skuGuid", "name", "longName", "isDefault", "vendor", "startDate", "endDate", "featureType", "featureSubtype", "lastModified", "info", "customerId", "isDeleted", "extraInfo", "hidden"};
    }

    public static final class SkuOnly {
        public static final String[] ALL_COLUMNS = Sku.ALL_COLUMNS;
    }

    public static final class SkuSet {
        public static String[] getAllColumns() {
            return new String[]{"SkuSetID", "Type", "Vendor", "CustomerId", "LastModified", "MakeupVersion", "Metadata", "IsDeleted"};
        }
    }

    public static final class SkuSetList {
        public static String[] getAllColumns() {
            // A fresh copy of SkuSet's list on each call; SkuSetList is created with the same
            // columns as SkuSet.
            return SkuSet.getAllColumns();
        }
    }

    public static final class SkuSetItem {
        public static String[] getAllColumns() {
            return new String[]{"SkuSetId", "SkuGuid", "ItemGuid", "Metadata"};
        }
    }

    public static final class SkuSetListItem {
        public static String[] getAllColumns() {
            return SkuSetItem.getAllColumns();
        }
    }

    public static final class SkuSetSupportedPattern {
        public static final String[] ALL_COLUMNS = {"SkuSetId", "SupportedPatternGuid", "Metadata"};
    }

    public static final class SkuSetListSupportedPattern {
        public static final String[] ALL_COLUMNS = SkuSetSupportedPattern.ALL_COLUMNS;
    }

    public static final class SkuSetWearingStyle {
        public static final String[] ALL_COLUMNS = {"SkuSetId", "WearingStyleGuid", "Metadata"};
    }

    public static final class SkuSetListWearingStyle {
        public static final String[] ALL_COLUMNS = SkuSetWearingStyle.ALL_COLUMNS;
    }

    public static final class TutorialInfo {
        public static final String[] ALL_COLUMNS = {"guid", "payload", "type", "expiredDate", "lastModified", "isDownloaded"};
    }
}
