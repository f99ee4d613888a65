/*
 * Owns the helper for the SQLite file YMK_DATABASE and creates the tables of the content database
 * the first time the file is opened. TABLES holds the table definitions, and onCreate turns each
 * one into a CREATE TABLE statement. The constructor is private, so the helper is obtained through
 * Union, which builds one lazily and keeps it for the process; all reads and writes then share its
 * connections.
 */
package com.renvivel.perfectlib.hc.database.ymk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvivel.common.PfCommons;

/**
 * Opens the YMK content database and creates its tables, with the columns that the DAOs read and
 * write (see Contract).
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Each entry is a table name followed by its parenthesised column definitions; onCreate
     * prefixes "CREATE TABLE ", so "TextureInfo(GUID TEXT PRIMARY KEY, ...)" becomes "CREATE TABLE
     * TextureInfo(GUID TEXT PRIMARY KEY, ...)". Several pairs (Sku and SkuOnly, SkuItem and
     * SkuItemOnly, SkuSet and SkuSetList, and the SkuSet/SkuSetList item, pattern and
     * wearing-style tables) have identical columns, and Contract reuses one column list for both,
     * so a column changed in one entry must change in its twin and in Contract. In UNIQUE
     * constraints SQLite treats NULLs as distinct, so DownloadImage rows with the same url and
     * type but a null referenceId do not collide.
     */
    private static final String[] TABLES = {
            "Sku(_id INTEGER PRIMARY KEY AUTOINCREMENT, skuId INTEGER, skuGuid TEXT UNIQUE NOT NULL, name TEXT, longName TEXT, isDefault INTEGER DEFAULT 0, vendor TEXT, startDate INTEGER, endDate INTEGER, featureType TEXT, featureSubtype TEXT, lastModified INTEGER, info TEXT, customerId INTEGER, isDeleted INTEGER DEFAULT 0, extraInfo TEXT, hidden TEXT)",
            "SkuOnly(_id INTEGER PRIMARY KEY AUTOINCREMENT, skuId INTEGER, skuGuid TEXT UNIQUE NOT NULL, name TEXT, longName TEXT, isDefault INTEGER DEFAULT 0, vendor TEXT, startDate INTEGER, endDate INTEGER, featureType TEXT, featureSubtype TEXT, lastModified INTEGER, info TEXT, customerId INTEGER, isDeleted INTEGER DEFAULT 0, extraInfo TEXT, hidden TEXT)",
            "SkuItem(_id INTEGER PRIMARY KEY AUTOINCREMENT, itemGuid TEXT UNIQUE NOT NULL, skuGuid TEXT, isHot INTEGER, freeSampleUrl TEXT, shoppingUrl TEXT, moreInfoUrl TEXT, itemDescription TEXT, customerInfo TEXT, itemThumbnailPath TEXT, itemThumbnailIndexedPath TEXT, itemPaletteThumbnail TEXT, displayColorList TEXT, colorNumber TEXT, itemName TEXT, itemLongName TEXT, isIntensitySliderHidden TEXT, isRadiusSliderHidden TEXT, isHiddenIntensitySliderHidden TEXT, isShineIntensitySliderHidden TEXT, extraData TEXT, isDeleted INTEGER DEFAULT 0)",
            "SkuItemOnly(_id INTEGER PRIMARY KEY AUTOINCREMENT, itemGuid TEXT UNIQUE NOT NULL, skuGuid TEXT, isHot INTEGER, freeSampleUrl TEXT, shoppingUrl TEXT, moreInfoUrl TEXT, itemDescription TEXT, customerInfo TEXT, itemThumbnailPath TEXT, itemThumbnailIndexedPath TEXT, itemPaletteThumbnail TEXT, displayColorList TEXT, colorNumber TEXT, itemName TEXT, itemLongName TEXT, isIntensitySliderHidden TEXT, isRadiusSliderHidden TEXT, isHiddenIntensitySliderHidden TEXT, isShineIntensitySliderHidden TEXT, extraData TEXT, isDeleted INTEGER DEFAULT 0)",
            "SkuSet(SkuSetID TEXT PRIMARY KEY, Type TEXT, Vendor TEXT, CustomerId TEXT, LastModified INTEGER, MakeupVersion TEXT, Metadata TEXT, IsDeleted INTEGER DEFAULT 0)",
            "SkuSetList(SkuSetID TEXT PRIMARY KEY, Type TEXT, Vendor TEXT, CustomerId TEXT, LastModified INTEGER, MakeupVersion TEXT, Metadata TEXT, IsDeleted INTEGER DEFAULT 0)",
            "SkuSetItem(SkuSetId TEXT, SkuGuid TEXT, ItemGuid TEXT, Metadata TEXT)",
            "SkuSetListItem(SkuSetId TEXT, SkuGuid TEXT, ItemGuid TEXT, Metadata TEXT)",
            "SkuSetSupportedPattern(SkuSetId TEXT, SupportedPatternGuid TEXT, Metadata TEXT)",
            "SkuSetListSupportedPattern(SkuSetId TEXT, SupportedPatternGuid TEXT, Metadata TEXT)",
            "SkuSetWearingStyle(SkuSetId TEXT, WearingStyleGuid TEXT, Metadata TEXT)",
            "SkuSetListWearingStyle(SkuSetId TEXT, WearingStyleGuid TEXT, Metadata TEXT)",
            "ProductMaskList(productGuid TEXT PRIMARY KEY, lastModified INTEGER, featureType TEXT)",
            "ProductMaskDetail(productGuid TEXT, skuGuid TEXT, lastModified INTEGER, featureType TEXT, UNIQUE(productGuid, skuGuid))",
            "DownloadImage(url TEXT NOT NULL, path TEXT, referenceId TEXT, type TEXT, size INTEGER DEFAULT 0, UNIQUE(url, referenceId, type))",
            "IdUsage(KeyId TEXT PRIMARY KEY NOT NULL DEFAULT '', ValueTimestamp INTEGER DEFAULT 0, ValueType TEXT NOT NULL DEFAULT '', ValueFolderPath TEXT NOT NULL DEFAULT '', ValueFolderSizeInByte INTEGER DEFAULT 0)",
            "CacheStrategyForCacheFirstThenUpdate(Guid TEXT PRIMARY KEY, Type TEXT, JsonString TEXT, State INTEGER)",
            "BackgruondInfo(guid TEXT PRIMARY KEY, payload TEXT, usageType TEXT, expiredDate TEXT, rootFolder TEXT, version INTEGER, data TEXT, isDeleted INTEGER DEFAULT 0)",
            "TutorialInfo(guid TEXT PRIMARY KEY, payload TEXT, type TEXT, expiredDate TEXT, lastModified INTEGER, isDownloaded INTEGER DEFAULT 0)",
            "PatternInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT UNIQUE, PatternType TEXT, Name TEXT, ThumbPath TEXT, Source TEXT, SupportMode TEXT, Version REAL, ExtraData TEXT, IsNew INTEGER DEFAULT 0, SkuGUID TEXT, ExtStr1 TEXT, ExtStr2 TEXT, ExtStr3 TEXT DEFAULT '', TextureSupportedMode TEXT, HiddenInRoom TEXT DEFAULT '', Positions INTEGER DEFAULT 0)",
            "PatternPalette(_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT, PaletteGUID TEXT, PaletteColorIndex TEXT, Source TEXT, ColorCount INTEGER, ColorIntensities TEXT, Radius TEXT, HiddenIntensity TEXT, extra TEXT, isDeleted INTEGER DEFAULT 0)",
            "Palette(GUID TEXT PRIMARY KEY, SetGUID TEXT, ColorCount INTEGER, Name TEXT, Thumbnail TEXT, Source TEXT, Version REAL, IsDownloaded INTEGER, SkuGUID TEXT, Category TEXT, ColorNumber TEXT, Subtype TEXT, Finish TEXT)",
            "PaletteShape(_id INTEGER PRIMARY KEY AUTOINCREMENT, PaletteGUID TEXT, ShapeID TEXT)",
            "PaletteStyle(PaletteGUID TEXT, StyleGUID TEXT, InnerRatio INTEGER, FeatherStrength INTEGER, Strength INTEGER)",
            "ColorInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, SetGUID TEXT, Category TEXT, Color TEXT, Intensity TEXT, Source TEXT, ExtraData TEXT, SkuItemGUID TEXT, ExtraInfo TEXT)",
            "IdSystem(_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT UNIQUE, ReferencedIds TEXT, Size INTEGER DEFAULT 0, ExtraData TEXT DEFAULT '')",
            "MaskInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT, GUID TEXT, MaskLutPaths TEXT, Extra TEXT, Thumbnails TEXT, ColorGUIDs TEXT, ShadeLutPaths TEXT, PatternThumbnails TEXT, HairWarpingStrength INTEGER, UNIQUE(PatternGUID, GUID))",
            "TattooMask(_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT, GUID TEXT, Thumbnails TEXT, Extra TEXT, ExtStr1 TEXT, ExtStr2 TEXT, UNIQUE(PatternGUID, GUID))",
            "TextureInfo(GUID TEXT PRIMARY KEY, Thumbnail TEXT, ExtraData TEXT)",
            "Look(_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT UNIQUE NOT NULL, Category TEXT, FunStickerGuid TEXT DEFAULT '', Metadata TEXT, Content TEXT, ContentVersion TEXT)",
            "MakeupItem(GUID TEXT PRIMARY KEY, ReferencedIds TEXT)",
            "MakeupItemMetadata(GUID TEXT PRIMARY KEY, Metadata TEXT)",
            "PaletteTextureInfo(PaletteID TEXT, TextureID TEXT, ExtraData TEXT)",
            "ShapeInfo(GUID TEXT PRIMARY KEY, Thumbnail TEXT, ExtraData TEXT)",
    };

    /**
     * Version 1 and no cursor factory; SQLiteOpenHelper opens the file lazily on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    private DatabaseOpenHelper(Context context) {
        super(context, "YMK_DATABASE", null, 1);
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema version yet, inside a
     * transaction that it commits only after onCreate returns; a failing statement therefore
     * leaves no tables behind, and onCreate runs again at the next open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (final String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    /**
     * Does nothing, so a file already created keeps the tables and columns it was made with; edits
     * to TABLES take effect only in newly created files.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A single-constant enum, so the JVM creates INSTANCE once and the helper is shared
     * process-wide.
     */
    public enum Union {
        INSTANCE;

        /**
         * Null until the first getLiveDBHelper call; never reset afterwards.
         */
        private DatabaseOpenHelper liveDBHelper;

        /**
         * Synchronized so that threads calling at the same time before the first creation get the
         * same helper rather than two helpers on one file. The helper keeps the context that
         * PfCommons gives at that first call.
         */
        public synchronized DatabaseOpenHelper getLiveDBHelper() {
            if (liveDBHelper == null) {
                liveDBHelper = new DatabaseOpenHelper(PfCommons.getApplicationContext());
            }
            return liveDBHelper;
        }
    }
}
