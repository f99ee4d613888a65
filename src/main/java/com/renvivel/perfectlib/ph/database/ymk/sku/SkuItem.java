/*
 * Represents one row of the SkuItemOnly table, which can be made in two ways. The public
 * constructor derives every column from a parsed SkuMetadata.Item, and the builder, which
 * SkuItemOnlyDao uses when reading rows, takes stored column values as they are. buildExtraJson
 * packs palette colors and pattern, accessory or wearing-style data into the extraData JSON
 * string, and getExtraDataObject parses that string into SkuExtraData on demand. The thumbnail
 * fallback and the pattern-guid getters read the parsed object. toContentValues writes every field
 * back under the column names that readItems reads.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import android.content.ContentValues;
import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.template.attribute.ColorTemplateItem;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of the SkuItemOnly table. Built either from a parsed sku item or from the database.
 */
public final class SkuItem {

    private static String TAG = "SkuItem";
    private final String itemGuid;
    private final String skuGuid;
    /**
     * Stored as an int column holding 1 or 0, and isHot() treats only 1 as hot.
     */
    private final int isHot;
    private final String freeSampleUrl;
    private final String shoppingUrl;
    private final String moreInfoUrl;
    private final String itemDescription;
    private final String customerInfo;
    /**
     * Both constructors set this to 0 and the builder has no setter for it, so every row written
     * from this class has isDeleted 0, which getActiveBySkuGuid filters on.
     */
    private final int isDeleted;
    private final String itemThumbnailPath;
    private final String itemThumbnailIndexedPath;
    private final String itemPaletteThumbnail;
    private final String displayColorList;
    private final String colorNumber;
    private final String itemName;
    private final String itemLongName;
    private final String isIntensitySliderHidden;
    private final String isRadiusSliderHidden;
    private final String isHiddenIntensitySliderHidden;
    private final String isShineIntensitySliderHidden;
    /**
     * Either JSON from buildExtraJson or null when there was nothing to store. When read from the
     * database it is whatever text the row held.
     */
    private final String extraData;

    // parsed extraData, cached so the json is parsed only once.
    private SkuExtraData cachedExtraData;

    /**
     * Copies builder values without deriving anything, so a column that was NULL in the database
     * arrives here as null.
     */
    private SkuItem(SkuItemBuilder builder) {
        this.itemGuid = builder.itemGuid;
        this.skuGuid = builder.skuGuid;
        this.isHot = builder.hot;
        this.freeSampleUrl = builder.freeSampleUrl;
        this.shoppingUrl = builder.shoppingUrl;
        this.moreInfoUrl = builder.moreInfoUrl;
        this.itemDescription = builder.itemDescription;
        this.customerInfo = builder.customerInfo;
        this.isDeleted = 0;
        this.itemThumbnailPath = builder.itemThumbnailPath;
        this.itemThumbnailIndexedPath = builder.itemThumbnailIndexedPath;
        this.itemPaletteThumbnail = builder.itemPaletteThumbnail;
        this.displayColorList = builder.displayColorList;
        this.colorNumber = builder.colorNumber;
        this.itemName = builder.itemName;
        this.itemLongName = builder.itemLongName;
        this.isIntensitySliderHidden = builder.isIntensitySliderHidden;
        this.isRadiusSliderHidden = builder.isRadiusSliderHidden;
        this.isHiddenIntensitySliderHidden = builder.isHiddenIntensitySliderHidden;
        this.isShineIntensitySliderHidden = builder.isShineIntensitySliderHidden;
        this.extraData = builder.extraData;
    }

    /**
     * Dereferences info.itemContent directly, so itemContent must be non-null for this
     * constructor. extraData is assigned before getExtraDataObject is called, because the
     * thumbnail fallback below reads patternGeneral from the parsed extraData.
     */
    public SkuItem(String skuItemGuid, SkuMetadata.Item skuItemData) {
        this.itemGuid = skuItemData.itemGUID;
        this.skuGuid = skuItemGuid;
        this.isHot = skuItemData.hot ? 1 : 0;
        this.freeSampleUrl = skuItemData.freeSampleURL;
        this.shoppingUrl = skuItemData.shoppingURL;
        this.moreInfoUrl = skuItemData.moreInfoURL;
        this.itemDescription = skuItemData.itemDescription;
        // customerInfo is kept as its toString() text, and a missing value becomes "" rather than
        // null.
        this.customerInfo = skuItemData.customerInfo == null ? "" : skuItemData.customerInfo.toString();
        this.isDeleted = 0;
        this.itemPaletteThumbnail = skuItemData.info.itemContent.getItemPaletteThumbnail();
        this.displayColorList = skuItemData.info.itemContent.getDisplayColor();
        // Only the first palette's color number is kept, and no palettes gives "".
        this.colorNumber = MoreCollections.isEmpty(skuItemData.info.itemContent.palettes) ? ""
                : skuItemData.info.itemContent.palettes.get(0).attr_color_number;
        this.itemName = skuItemData.info.itemContent.getItemName();
        this.itemLongName = skuItemData.info.itemContent.getItemLongName();
        this.isIntensitySliderHidden = skuItemData.info.itemContent.getItemIntensitySlider();
        this.isRadiusSliderHidden = skuItemData.info.itemContent.getItemRadiusSlider();
        this.isHiddenIntensitySliderHidden = skuItemData.info.itemContent.getItemHiddenIntensitySlider();
        this.isShineIntensitySliderHidden = skuItemData.info.itemContent.getItemShineIntensitySlider();
        this.extraData = buildExtraJson(skuItemData);

        // Example: itemContent has an empty thumbnail and extraData holds a patternGeneral with
        // thumbnailPath "a.png", so itemThumbnailPath becomes "a.png".
        final SkuExtraData extra = getExtraDataObject();
        // Stays "" unless extraData parsed to an object whose patternGeneral has a non-empty
        // thumbnail. patternGeneral is only written by the non-3D pattern branch and the accessory
        // branch of buildExtraJson.
        final String generalThumb = extra != null && extra.patternGeneral != null && !TextUtils.isEmpty(extra.patternGeneral.thumbnailPath) ? extra.patternGeneral.thumbnailPath : "";
        // The item's own thumbnail wins when it is non-empty. The indexed path on the next line
        // uses the same rule.
        this.itemThumbnailPath = TextUtils.isEmpty(skuItemData.info.itemContent.getItemThumbnail()) ? generalThumb : skuItemData.info.itemContent.getItemThumbnail();
        this.itemThumbnailIndexedPath = !TextUtils.isEmpty(skuItemData.info.itemContent.getItemThumbnailIndexed()) ? skuItemData.info.itemContent.getItemThumbnailIndexed()
                : generalThumb;
    }

    /**
     * Colors are gathered first. Then the first case that applies decides the result: a pattern
     * whose attr_guid equals this item's guid and whose sku is found, then info.pattern or
     * wearingStyle, then colors alone. If none applies the result is null. The gathered colors are
     * attached to whichever object is written.
     */
    private String buildExtraJson(SkuMetadata.Item skuItemData) {
        List<String> colorList = new ArrayList<>();

        // collect palette colors
        if (skuItemData.info.itemContent == null || MoreCollections.isEmpty(skuItemData.info.itemContent.palettes)) {
            // Free colors are used only when there are no palettes, and entries with empty
            // inner_text are skipped.
            if (skuItemData.info.itemContent != null && !MoreCollections.isEmpty(skuItemData.info.itemContent.colors)) {
                for (ColorTemplateItem color : skuItemData.info.itemContent.colors) {
                    if (!TextUtils.isEmpty(color.inner_text)) {
                        colorList.add(color.inner_text);
                    }
                }
            }
        } else {
            // Within each color list, the color entries take precedence, and level_color is read
            // only when color is empty.
            for (PaletteParser palette : skuItemData.info.itemContent.palettes) {
                if (!palette.colors.isEmpty()) {
                    for (PaletteParser.ColorList colorInfo : palette.colors) {
                        if (!colorInfo.color.isEmpty()) {
                            colorList.addAll(colorInfo.color);
                        } else if (!colorInfo.level_color.isEmpty()) {
                            for (String levelColor : colorInfo.level_color) {
                                // keep the last 8 characters of a 12-character level color
                                if (levelColor.length() == 12) {
                                    // Level colors of any other length add nothing to colorList.
                                    colorList.add(levelColor.substring(levelColor.length() - 8));
                                }
                            }
                        }
                    }
                }
            }
        }

        // pattern matching this item
        if (skuItemData.info.itemContent != null && !MoreCollections.isEmpty(skuItemData.info.itemContent.patterns)) {
            // Each pattern's sku is looked up before its guid is compared. A pattern whose guid
            // matches but whose sku is in neither table is skipped, and the loop goes on to the
            // next pattern.
            for (ItemTemplateParser pattern : skuItemData.info.itemContent.patterns) {
                // SkuDao is checked first and SkuFallbackDao second. A pattern whose sku is in neither
                // table is skipped.
                Optional<Sku> skuOpt = SkuDao.get(YMKDatabase.getReadableDatabase(), pattern.attr_sku_guid);
                if (!skuOpt.isPresent()) {
                    skuOpt = SkuFallbackDao.findByGuid(YMKDatabase.getReadableDatabase(), pattern.attr_sku_guid);
                }
                if (skuOpt.isPresent()) {
                    final String type = skuOpt.get().getType();
                    // The type is compared with the toString() of the BRACELET, WATCH and RING
                    // feature types, and any of them marks the item as an accessory.
                    final boolean isAccessory = type.equals(SkuBeautyMode.FeatureType.BRACELET.toString()) || type
                            .equals(SkuBeautyMode.FeatureType.WATCH.toString()) || type.equals(SkuBeautyMode.FeatureType.RING.toString());
                    if (skuItemData.itemGUID.equals(pattern.attr_guid)) {
                        // Real-3D or accessory patterns store PatternData, plus patternGeneral for
                        // accessories. All other patterns store only patternGeneral.
                        if (YMKPrimitiveData.TextureSupportedMode.of(pattern.attr_texture_supported_mode).contains(YMKPrimitiveData.TextureSupportedMode.REAL_3D) || isAccessory) {
                            Log.d(TAG, "pattern mask for 3d object");
                            return GsonHelper.GSON_NO_EMPTY_STRING.toJson(new SkuExtraData(pattern, isAccessory, colorList));
                        } else {
                            Log.d(TAG, "pattern mask for others");
                            // Example: attr_patternGuid "" and attr_guid "g1" give the guid "g1".
                            final String guid = TextUtils.isEmpty(pattern.attr_patternGuid) ? pattern.attr_guid : pattern.attr_patternGuid;
                            return GsonHelper.GSON_NO_EMPTY_STRING.toJson(new SkuExtraData(guid, pattern.attr_thumbnail, colorList));
                        }
                    }
                }
            }
        }

        // Stored under the "earrings" key through EarringsData, which keeps the pattern guid list
        // and the raw wearing-style array.
        if (!MoreCollections.isEmpty(skuItemData.info.pattern) || skuItemData.info.wearingStyle != null) {
            return GsonHelper.GSON_NO_EMPTY_STRING.toJson(new SkuExtraData(skuItemData.info.pattern, skuItemData.info.wearingStyle, colorList));
        }

        if (!MoreCollections.isEmpty(colorList)) {
            return GsonHelper.GSON_NO_EMPTY_STRING.toJson(new SkuExtraData(colorList));
        }
        // Gson returns null for null JSON, so for such an item getExtraDataObject yields null and
        // both pattern-guid getters return itemGuid.
        return null;
    }

    public static SkuItemBuilder newBuilder() {
        return new SkuItemBuilder();
    }

    public final String getItemGuid() {
        return itemGuid;
    }

    public final String getSkuGuid() {
        return skuGuid;
    }

    /**
     * Any stored value other than 1 reads as not hot.
     */
    public final boolean isHot() {
        return isHot == 1;
    }

    public final String getShoppingUrl() {
        return shoppingUrl;
    }

    public final String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    public final String getItemThumbnailPath() {
        return itemThumbnailPath;
    }

    public final String getItemName() {
        return itemName;
    }

    public final String getColorNumber() {
        return colorNumber;
    }

    public final String getItemLongName() {
        return itemLongName;
    }

    public final String getCustomerInfo() {
        return customerInfo;
    }

    public final String getExtraData() {
        return extraData;
    }

    /**
     * Synchronized so that concurrent first calls see one cached object. A null result is not
     * cached, so an item without extraData parses again on every call. Text that is not valid JSON
     * makes Gson throw JsonSyntaxException.
     */
    public final synchronized SkuExtraData getExtraDataObject() {
        if (this.cachedExtraData == null) {
            this.cachedExtraData = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(getExtraData(), SkuExtraData.class);
        }
        return this.cachedExtraData;
    }

    /**
     * Falls back to itemGuid only when there is no pattern object. pattern.guid is
     * attr_patternGuid as stored, which can itself be empty.
     */
    public final String getPatternGuid() {
        final SkuExtraData extra = getExtraDataObject();
        if (extra != null && extra.pattern != null) {
            return extra.pattern.guid;
        }
        return itemGuid;
    }

    /**
     * Falls back to itemGuid only when there is no patternGeneral. Its guid was already resolved
     * to attr_guid when attr_patternGuid was empty.
     */
    public final String getPatternGeneralGuid() {
        final SkuExtraData extra = getExtraDataObject();
        if (extra != null && extra.patternGeneral != null) {
            return extra.patternGeneral.guid;
        }
        return itemGuid;
    }

    /**
     * _id is not included, so the database assigns it. The column names here must match the ones
     * readItems reads in SkuItemOnlyDao.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("itemGuid", itemGuid);
        values.put("skuGuid", skuGuid);
        values.put("isHot", isHot);
        values.put("freeSampleUrl", freeSampleUrl);
        values.put("shoppingUrl", shoppingUrl);
        values.put("moreInfoUrl", moreInfoUrl);
        values.put("itemDescription", itemDescription);
        values.put("customerInfo", customerInfo);
        values.put("isDeleted", isDeleted);
        values.put("itemThumbnailPath", itemThumbnailPath);
        values.put("itemThumbnailIndexedPath", itemThumbnailIndexedPath);
        values.put("itemPaletteThumbnail", itemPaletteThumbnail);
        values.put("displayColorList", displayColorList);
        values.put("colorNumber", colorNumber);
        values.put("itemName", itemName);
        values.put("itemLongName", itemLongName);
        values.put("isIntensitySliderHidden", isIntensitySliderHidden);
        values.put("isRadiusSliderHidden", isRadiusSliderHidden);
        values.put("isHiddenIntensitySliderHidden", isHiddenIntensitySliderHidden);
        values.put("isShineIntensitySliderHidden", isShineIntensitySliderHidden);
        values.put("extraData", extraData);
        return values;
    }

    /**
     * Every string defaults to "" except extraData, which defaults to null.
     */
    public static final class SkuItemBuilder {
        private String itemGuid = "";
        private String skuGuid = "";
        private int hot = 0;
        private String freeSampleUrl = "";
        private String shoppingUrl = "";
        private String moreInfoUrl = "";
        private int reserved = 0;
        private String itemThumbnailPath = "";
        private String itemThumbnailIndexedPath = "";
        private String itemPaletteThumbnail = "";
        private String itemDescription = "";
        private String displayColorList = "";
        private String colorNumber = "";
        private String itemName = "";
        private String itemLongName = "";
        private String isIntensitySliderHidden = "";
        private String isRadiusSliderHidden = "";
        private String isHiddenIntensitySliderHidden = "";
        private String isShineIntensitySliderHidden = "";
        private String customerInfo = "";
        private String extraData;

        private SkuItemBuilder() {
        }

        public final SkuItemBuilder setHot(int hot) {
            // Normalizes the flag, so 1 stays 1 and any other value, for example 2 or -1, becomes
            // 0.
            this.hot = hot == 1 ? 1 : 0;
            return this;
        }

        public final SkuItemBuilder setItemGuid(String itemGuid) {
            this.itemGuid = itemGuid;
            return this;
        }

        public final SkuItem build() {
            return new SkuItem(this);
        }

        public final SkuItemBuilder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public final SkuItemBuilder setFreeSampleUrl(String freeSampleUrl) {
            this.freeSampleUrl = freeSampleUrl;
            return this;
        }

        public final SkuItemBuilder setShoppingUrl(String shoppingUrl) {
            this.shoppingUrl = shoppingUrl;
            return this;
        }

        public final SkuItemBuilder setMoreInfoUrl(String moreInfoUrl) {
            this.moreInfoUrl = moreInfoUrl;
            return this;
        }

        public final SkuItemBuilder setItemThumbnailPath(String itemThumbnailPath) {
            this.itemThumbnailPath = itemThumbnailPath;
            return this;
        }

        public final SkuItemBuilder setItemThumbnailIndexedPath(String itemThumbnailIndexedPath) {
            this.itemThumbnailIndexedPath = itemThumbnailIndexedPath;
            return this;
        }

        public final SkuItemBuilder setItemPaletteThumbnail(String itemPaletteThumbnail) {
            this.itemPaletteThumbnail = itemPaletteThumbnail;
            return this;
        }

        public final SkuItemBuilder setItemDescription(String itemDescription) {
            this.itemDescription = itemDescription;
            return this;
        }

        public final SkuItemBuilder setDisplayColorList(String displayColorList) {
            this.displayColorList = displayColorList;
            return this;
        }

        public final SkuItemBuilder setColorNumber(String colorNumber) {
            this.colorNumber = colorNumber;
            return this;
        }

        public final SkuItemBuilder setItemName(String itemName) {
            this.itemName = itemName;
            return this;
        }

        public final SkuItemBuilder setItemLongName(String itemLongName) {
            this.itemLongName = itemLongName;
            return this;
        }

        public final SkuItemBuilder setIsIntensitySliderHidden(String isIntensitySliderHidden) {
            this.isIntensitySliderHidden = isIntensitySliderHidden;
            return this;
        }

        public final SkuItemBuilder setIsRadiusSliderHidden(String isRadiusSliderHidden) {
            this.isRadiusSliderHidden = isRadiusSliderHidden;
            return this;
        }

        public final SkuItemBuilder setIsHiddenIntensitySliderHidden(String isHiddenIntensitySliderHidden) {
            this.isHiddenIntensitySliderHidden = isHiddenIntensitySliderHidden;
            return this;
        }

        public final SkuItemBuilder setIsShineIntensitySliderHidden(String isShineIntensitySliderHidden) {
            this.isShineIntensitySliderHidden = isShineIntensitySliderHidden;
            return this;
        }

        public final SkuItemBuilder setCustomerInfo(String customerInfo) {
            this.customerInfo = customerInfo;
            return this;
        }

        public final SkuItemBuilder setExtraData(String extraData) {
            this.extraData = extraData;
            return this;
        }
    }

    /**
     * Gives the JSON shape of extraData. The list constructor sets only paletteColor, the
     * wearing-style constructor sets earringsOrNail, and the guid constructor sets patternGeneral.
     * The template constructor sets pattern, plus patternGeneral for accessories. Each constructor
     * stores an empty color list as null.
     */
    public static final class SkuExtraData {

        public final PatternData pattern;
        public final PatternGeneral patternGeneral;
        /**
         * Stored under the JSON key "earrings", so renaming this Java field does not change stored
         * or parsed data.
         */
        @SerializedName("earrings")
        public final EarringsData earringsOrNail;
        public final List<String> paletteColor;

        /**
         * No-arg constructor that Gson can use when parsing; Gson then fills the fields present in
         * the JSON.
         */
        SkuExtraData() {
            this.pattern = null;
            this.patternGeneral = null;
            this.earringsOrNail = null;
            this.paletteColor = null;
        }

        SkuExtraData(List<String> colors) {
            this.pattern = null;
            this.patternGeneral = null;
            this.earringsOrNail = null;
            this.paletteColor = colors.isEmpty() ? null : colors;
        }

        SkuExtraData(List<String> patterns, JsonArray wearingStyles, List<String> colors) {
            this.pattern = null;
            this.patternGeneral = null;
            this.earringsOrNail = new EarringsData(patterns, wearingStyles);
            this.paletteColor = colors.isEmpty() ? null : colors;
        }

        SkuExtraData(String guid, String thumbnail, List<String> colors) {
            this.pattern = null;
            this.patternGeneral = new PatternGeneral(guid, thumbnail);
            this.earringsOrNail = null;
            this.paletteColor = colors.isEmpty() ? null : colors;
        }

        /**
         * For accessories, patternGeneral takes the same guid fallback as the non-3D branch of
         * buildExtraJson: attr_guid when attr_patternGuid is empty.
         */
        SkuExtraData(ItemTemplateParser pattern, boolean isAccessory, List<String> colors) {
            this.pattern = new PatternData(pattern, isAccessory);
            this.patternGeneral = isAccessory ? new PatternGeneral(TextUtils.isEmpty(pattern.attr_patternGuid)
                    ? pattern.attr_guid : pattern.attr_patternGuid, pattern.attr_thumbnail) : null;
            this.earringsOrNail = null;
            this.paletteColor = colors.isEmpty() ? null : colors;
        }

        /**
         * Keeps wearingStyles as raw JSON and parses it on demand, either as wearing styles for
         * earrings or as pattern sets for nails.
         */
        public static final class EarringsData {
            public final List<String> patternGuids;
            public final JsonArray wearingStyles;

            EarringsData() {
                this.patternGuids = Collections.emptyList();
                this.wearingStyles = null;
            }

            EarringsData(List<String> patterns, JsonArray wearingStyles) {
                this.patternGuids = patterns;
                this.wearingStyles = wearingStyles;
            }

            /**
             * Uses WearingStyleListToken to supply the generic List type to Gson. Called directly
             * with a null array it returns null, while getWearingStyles returns an empty list
             * instead.
             */
            public final List<SkuMetadata.Item.ItemInfo.WearingStyle> parseWearingStyles() {
                return GsonHelper.GSON_NO_EMPTY_STRING.fromJson(this.wearingStyles, new WearingStyleListToken(this).getType());
            }

            /** The wearing styles (earrings); none when the data has none. */
            public final List<SkuMetadata.Item.ItemInfo.WearingStyle> getWearingStyles() {
                return this.wearingStyles == null ? Collections.emptyList() : parseWearingStyles();
            }

            /** The wearing styles as pattern sets (nails: a pattern per nail position); none when the data has none. */
            public final List<SkuMetadata.Item.ItemInfo.ItemPatternSet> getPatternSets() {
                // Parses the same array into a different element type than getWearingStyles, so
                // the meaning of the stored array depends on which getter is called.
                return this.wearingStyles == null ? Collections.emptyList() : GsonHelper.GSON_NO_EMPTY_STRING.fromJson(
                        this.wearingStyles, new TypeToken<List<SkuMetadata.Item.ItemInfo.ItemPatternSet>>() {}.getType());
            }
        }

        public static final class PatternGeneral {
            public final String guid;
            public final String thumbnailPath;

            /**
             * Empty strings rather than nulls for objects that Gson builds from JSON lacking these
             * fields.
             */
            PatternGeneral() {
                this.guid = "";
                this.thumbnailPath = "";
            }

            PatternGeneral(String guid, String thumbnailPath) {
                this.guid = guid;
                this.thumbnailPath = thumbnailPath;
            }
        }

        public static final class PatternData {
            public final String guid;
            public final JsonObject mask;
            public final ItemTemplateParser.MaskEntry patternMask;

            PatternData() {
                this.guid = "";
                this.mask = null;
                this.patternMask = null;
            }

            /**
             * guid is attr_patternGuid with no fallback to attr_guid. Non-accessories take the
             * first mask of the first real-3D entry, and accessories take the first mask of the
             * first pattern_mask entry. An empty list there throws IndexOutOfBoundsException.
             */
            PatternData(ItemTemplateParser pattern, boolean isAccessory) {
                this.guid = pattern.attr_patternGuid;
                this.mask = isAccessory ? null : pattern.pattern_mask_real_3D.get(0).mask.get(0);
                this.patternMask = isAccessory ? pattern.pattern_mask.get(0).mask.get(0) : null;
            }
        }
    }

}
