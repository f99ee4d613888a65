package com.renvivel.perfectlib.ph.database.ymk.sku;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfo;
import com.renvivel.perfectlib.ph.template.SkuTemplateJson;
import com.renvivel.perfectlib.ph.template.SkuTemplateJson.ColorListAttr;
import com.renvivel.perfectlib.ph.template.SkuTemplateJson.ImageAttr;
import com.renvivel.perfectlib.ph.template.SkuTemplateJson.ItemNameAttr;
import com.renvivel.perfectlib.ph.template.SkuTemplateJson.TextAttr;
import com.renvivel.perfectlib.ph.template.attribute.ColorTemplateItem;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * SKU metadata parsed from the server JSON by fromJson, or assembled through SkuBuilder. Every
 * field is final. Gson runs the private no-arg constructor and then overwrites only the keys
 * present in the JSON, so the defaults below are what a caller sees for any missing key.
 */
public final class SkuMetadata
{

    /**
     * The status code of response, AKA sku status code.
     */
    public enum StatusCode
    {
        /**
         * Unknown status code.
         */
        UNKNOWN(-1),

        /**
         * No error
         */
        OK(0),

        /**
         * Resource not found
         */
        NOT_FOUND(1),

        /**
         * Resource unsupported
         */
        NOT_SUPPORT(2);

        /**
         * Numeric status from the response. fromCode maps it back, for example 2 to NOT_SUPPORT.
         */
        private final int code;

        StatusCode(int code)
        {
            this.code = code;
        }

        /**
         * Linear scan over all constants. A code that is not listed falls back to UNKNOWN, for
         * example fromCode(7) returns UNKNOWN. The -1 default of statusCode also yields UNKNOWN,
         * since that is its own code.
         */
        public static StatusCode fromCode(final int code)
        {
            for (StatusCode statusCode : copyValues())
            {
                if (statusCode.code == code)
                {
                    return statusCode;
                }
            }

            return UNKNOWN;
        }

        /**
         * Returns a fresh array, so writing into it never changes what the next caller gets.
         */
        public static StatusCode[] copyValues()
        {
            return values().clone();
        }
    }

    /**
     * sku id
     */
    public final long skuId;

    /**
     * category name.
     */
    @NonNull
    public final String type;

    /**
     * category subtype name.
     */
    @NonNull
    public final String subType;

    /**
     * sku name.
     */
    @NonNull
    public final String skuName;

    /**
     * sku long name.
     */
    @NonNull
    public final String skuLongName;

    /**
     * sku guid.
     */
    @NonNull
    public final String skuGUID;

    /**
     * vendor info
     */
    @NonNull
    public final String vendor;

    /**
     * sku start date.
     */
    public final long startDate;

    /**
     * sku end date.
     */
    public final long endDate;

    /**
     * Last modified time
     */
    public final long lastModified;

    /**
     * Item data parse from json response.
     */
    @NonNull
    public final List<Item> items;

    /**
     * sub item data parse from json response
     */
    @NonNull
    public final List<Object> subItems;

    /**
     * status code.
     */
    public final int statusCode;

    /**
     * customer id
     */
    public final long customerId;

    /**
     * source customerID
     */
    @NonNull
    public final String sourceCustomerId;

    /**
     * source vendor
     */
    @NonNull
    public final String sourceVendor;

    /**
     * product id
     */
    @NonNull
    public final String productId;

    /**
     * hide sku.
     */
    public final boolean hide;

    /**
     * SKU configuration.
     */
    @NonNull
    public final SkuInfo2 info;

    /**
     * SKU extra information.
     */
    @Nullable
    public final ExtraInfo extraInfo;

    /**
     * TRUE means the SKU is default SKU.
     */
    @SerializedName("default")
    public final boolean isDefault;

    /**
     * Download URL to get sku content.
     */
    @NonNull
    public final String content_zip;

    /**
     * Download URL to get embedded images.
     */
    @NonNull
    public final String sku_images_room_zip;

    /**
     * Download URL to get menu images.
     */
    @NonNull
    public final String sku_images_dfp_zip;

    /**
     * Download URL md5 to get sku content.
     */
    @NonNull
    public final String content_zip_md5;

    /**
     * Download URL md5 to get embedded images.
     */
    @NonNull
    public final String sku_images_room_zip_md5;

    /**
     * Download URL md5 to get menu images.
     */
    @NonNull
    public final String sku_images_dfp_zip_md5;

    /**
     * hidden attribute.
     */
    @NonNull
    public final String hidden;

    /**
     * Background configuration.
     */
    @Nullable
    public final BackgroundInfo backgroundInfo;

    /**
     * Instantiates an empty SKU data with default values, used when parsing json.
     */
    private SkuMetadata()
    {
        // Absent numbers stay -1, absent strings stay "", and absent lists stay empty. Code
        // reading a parsed response can test -1 and "" instead of null for these fields.
        skuId = -1L;
        type = "";
        subType = "";
        skuName = "";
        skuLongName = "";
        skuGUID = "";
        vendor = "";
        startDate = -1L;
        endDate = -1L;
        lastModified = -1L;
        // Collections.emptyList() is immutable, so a list missing from the JSON cannot be added
        // to.
        items = Collections.emptyList();
        subItems = Collections.emptyList();
        statusCode = -1;
        customerId = -1L;
        sourceCustomerId = "";
        sourceVendor = "";
        productId = "";
        hide = false;
        // Shared singleton default. It is the same object in every response that lacks an "info"
        // key.
        info = SkuInfo2.instance;
        extraInfo = null;
        isDefault = false;
        content_zip = "";
        sku_images_room_zip = "";
        sku_images_dfp_zip = "";
        content_zip_md5 = "";
        sku_images_room_zip_md5 = "";
        sku_images_dfp_zip_md5 = "";
        hidden = "";
        backgroundInfo = null;
    }

    /**
     * Instantiates a new SKU data parser with data built from builder.
     *
     * @param builder the builder used internally.
     */
    private SkuMetadata(SkuBuilder builder)
    {
        // Copies the builder state field by field.
        skuId = builder.skuId;
        type = builder.type;
        subType = builder.subType;
        skuName = builder.skuName;
        skuLongName = builder.skuLongName;
        skuGUID = builder.skuGUID;
        vendor = builder.vendor;
        startDate = builder.startDate;
        endDate = builder.endDate;
        lastModified = builder.lastModified;
        // The lists are assigned by reference, so the response and the builder share them. Later
        // edits through the builder show up in the built response.
        items = builder.items;
        subItems = builder.subItems;
        statusCode = builder.statusCode;
        customerId = builder.customerId;
        sourceCustomerId = builder.sourceCustomerId;
        sourceVendor = builder.sourceVendor;
        productId = builder.productId;
        // hide, extraInfo and isDefault are read from the builder like the other fields.
        hide = builder.hide;
        info = builder.info;
        extraInfo = builder.extraInfo;
        isDefault = builder.isDefault;
        content_zip = builder.content_zip;
        sku_images_room_zip = builder.sku_images_room_zip;
        sku_images_dfp_zip = builder.sku_images_dfp_zip;
        content_zip_md5 = builder.content_zip_md5;
        sku_images_room_zip_md5 = builder.sku_images_room_zip_md5;
        sku_images_dfp_zip_md5 = builder.sku_images_dfp_zip_md5;
        hidden = builder.hidden;
        backgroundInfo = builder.backgroundInfo;
    }

    /**
     * Factory method to parse sku json data to {@code SkuMetadata}.
     *
     * @param skuJson json string of sku data
     * @return the sku data contains product information.
     */
    @NonNull
    public static SkuMetadata fromJson(final String skuJson)
    {
        // Keys absent from the JSON keep the no-arg constructor defaults. Malformed JSON makes
        // Gson throw.
        return GsonHelper.GSON.fromJson(skuJson, SkuMetadata.class);
    }

    /**
     * Item data of a SKU.
     */
    public static final class Item
    {
        /**
         * Item configuration. The declaration initializers act as defaults, because Gson runs the
         * private constructor before it fills fields from the JSON.
         */
        public static final class ItemInfo
        {
            /**
             * Shared default for Item.info. It is never replaced per item, so it must not
             * be mutated.
             */
            public static final ItemInfo instance = new ItemInfo();

            @NonNull
            public final ItemContent itemContent = ItemContent.instance;

            /**
             * Kept as raw JSON. It is null when the item has no wearingStyle key.
             */
            @Nullable
            public final JsonArray wearingStyle = null;

            @NonNull
            public final List<String> pattern = Collections.emptyList();

            private ItemInfo()
            {
            }

            /**
             * One entry of the item's wearingStyle array; nothing reads its fields yet.
             */
            public static final class WearingStyle
            {
                /**
                 * wearing style guid
                 */
                @NonNull
                public final String guid;

                /**
                 * Default for a wearing style whose JSON lacks guid.
                 */
                private WearingStyle()
                {
                    guid = "";
                }
            }

            /**
             * Item pattern data.
             */
            public static final class ItemPatternSet
            {
                /**
                 * item guid
                 */
                @NonNull
                public final String guid;

                /**
                 * pattern details.
                 */
                @NonNull
                public final List<ItemPatternDetail> pattern;

                /**
                 * Defaults for a pattern set whose JSON lacks guid or pattern.
                 */
                private ItemPatternSet()
                {
                    guid = "";
                    pattern = Collections.emptyList();
                }

                public static final class ItemPatternDetail
                {

                    /**
                     * pattern Guid.
                     */
                    @NonNull
                    public final String patternGUID;

                    /**
                     * side can be empty string.
                     */
                    @NonNull
                    public final String side;

                    /**
                     * pierced position
                     */
                    public final int piercedPosition;

                    /**
                     * nail position
                     */
                    @NonNull
                    public final String nailPosition;

                    /**
                     * the position of pattern relative to the item, "ring" by default.
                     */
                    @NonNull
                    public final String position;

                    private ItemPatternDetail()
                    {
                        patternGUID = "";
                        side = "";
                        // 0 when the JSON has no piercedPosition.
                        piercedPosition = 0;
                        nailPosition = "";
                        // A detail without a "position" key counts as "ring". An empty "side" is
                        // also valid.
                        position = PATTERN_POSITION_RING;
                    }
                }
            }


            /**
             * Item content data.
             */
            public static final class ItemContent
            {
                /**
                 * Shared default for ItemInfo.itemContent when the item JSON has no content.
                 */
                static final ItemContent instance = new ItemContent();

                @NonNull
                public final List<Object> button = Collections.emptyList();

                @NonNull
                public final List<ImageAttr> image = Collections.emptyList();

                @NonNull
                public final List<TextAttr> text = Collections.emptyList();

                @NonNull
                public final List<ColorListAttr> display_color = Collections.emptyList();

                @NonNull
                public final List<ItemNameAttr> input = Collections.emptyList();


                /**
                 * palette attributes array.
                 */
                @NonNull
                @SerializedName("palette")
                public final List<PaletteParser> palettes = Collections.emptyList();

                /**
                 * JSON key "color" fills colors and "palette" fills palettes. Renaming these
                 * fields leaves the mapping unchanged.
                 */
                @NonNull
                @SerializedName("color")
                public final List<ColorTemplateItem> colors = Collections.emptyList();

                /**
                 * This is the "pattern" key inside the item content. It is separate from
                 * ItemInfo.pattern, which is a list of strings.
                 */
                @NonNull
                @SerializedName("pattern")
                public final List<ItemTemplateParser> patterns = Collections.emptyList();


                private ItemContent()
                {
                }


                /**
                 * Returns attr_path of the first image whose attr_name equals imageName, or ""
                 * when none matches. A null entry makes requireNonNull throw. That exception, like
                 * any other, is caught and logged, and the method returns "".
                 */
                @NonNull
                private String getImagePath(@NonNull String imageName)
                {
                    String image_path = "";

                    try
                    {
                        Optional<ImageAttr> resultAttr = FluentIterable.from(image).filter(
                                attr -> imageName.equals(Objects.requireNonNull(attr).attr_name)).first();

                        if (resultAttr.isPresent())
                        {
                            image_path = resultAttr.get().attr_path;
                        }
                    }
                    catch (Throwable throwable)
                    {
                        // Logged at debug level only. Callers cannot tell a failure from a missing
                        // name.
                        Log.d(LOG_TAG, "[getImagePath]", throwable);
                    }

                    return image_path;
                }


                /**
                 * Same lookup over text entries, returning attr_value. The result is "" when no
                 * name matches or the lookup throws.
                 */
                @NonNull
                private String getTextValue(@NonNull String name)
                {
                    String value = "";

                    try
                    {
                        Optional<TextAttr> resultAttr = FluentIterable.from(text).filter(
                                attr -> name.equals(Objects.requireNonNull(attr).attr_name)).first();

                        if (resultAttr.isPresent())
                        {
                            value = resultAttr.get().attr_value;
                        }
                    }
                    catch (Throwable throwable)
                    {
                        Log.d(LOG_TAG, "[getTextValue]", throwable);
                    }

                    return value;
                }


                /**
                 * Same lookup over input entries, returning attr_hidden rather than a value.
                 */
                @NonNull
                private String getInputHidden(@NonNull String attrName)
                {
                    String attrHidden = "";

                    try
                    {
                        Optional<ItemNameAttr> resultAttr = FluentIterable.from(input).filter(
                                attr -> attrName.equals(Objects.requireNonNull(attr).attr_name)).first();

                        if (resultAttr.isPresent())
                        {
                            attrHidden = resultAttr.get().attr_hidden;
                        }
                    }
                    catch (Throwable throwable)
                    {
                        Log.d(LOG_TAG, "[getInputHidden]", throwable);
                    }

                    return attrHidden;
                }


                /**
                 * get item thumbnail url from sku json file.
                 *
                 * @return item thumbnail url.
                 */
                @NonNull
                public final String getItemThumbnail()
                {
                    // These attribute names must match attr_name in the SKU JSON exactly. For
                    // example, "item_thumbnail" does not match "item_thumbnail_indexed".
                    return getImagePath("item_thumbnail");
                }


                /**
                 * get item thumbnail indexed url from sku json file.
                 *
                 * @return item thumbnail indexed url.
                 */
                @NonNull
                public final String getItemThumbnailIndexed()
                {
                    return getImagePath("item_thumbnail_indexed");
                }


                /**
                 * get item palette thumbnail url from sku json file.
                 *
                 * @return item palette thumbnail url.
                 */
                @NonNull
                public final String getItemPaletteThumbnail()
                {
                    return getImagePath("item_palette_thumbnail");
                }


                /**
                 * get item name string.
                 *
                 * @return item name
                 */
                @NonNull
                public final String getItemName()
                {
                    return getTextValue("item_name");
                }


                /**
                 * get item long name string.
                 *
                 * @return item long name
                 */
                @NonNull
                public final String getItemLongName()
                {
                    return getTextValue("item_long_name");
                }


                /**
                 * get display color list.
                 *
                 * @return display color list.
                 */
                @NonNull
                public final String getDisplayColor()
                {
                    // Takes the first display_color entry whatever its name, and returns "" for an
                    // empty list. Guava's first() throws on a null first element, and that lands
                    // in the catch below.
                    String displayColor = "";

                    try
                    {
                        Optional<ColorListAttr> resultAttr = FluentIterable.from(display_color).first();

                        if (resultAttr.isPresent())
                        {
                            displayColor = resultAttr.get().attr_color_list;
                        }
                    }
                    catch (Throwable throwable)
                    {
                        Log.d(LOG_TAG, "[getDisplayColor]", throwable);
                    }

                    return displayColor;
                }

                /**
                 * get item intensity slider
                 * @return item intensity slider
                 */
                @NonNull
                public final String getItemIntensitySlider()
                {
                    // Returns the attr_hidden string of the "item_intensity_slider" input, or ""
                    // if that input is absent.
                    return getInputHidden("item_intensity_slider");
                }

                /**
                 * get item radius slider
                 * @return item radius slider
                 */
                @NonNull
                public final String getItemRadiusSlider()
                {
                    return getInputHidden("item_radius_slider");
                }

                /**
                 * get hidden item intensity slider
                 * @return hidden item intensity slider
                 */
                @NonNull
                public final String getItemHiddenIntensitySlider()
                {
                    return getInputHidden("item_hidden_intensity_slider");
                }

                /**
                 * get item shine intensity slider
                 * @return item shine intensity slider
                 */
                @NonNull
                public final String getItemShineIntensitySlider()
                {
                    return getInputHidden("item_shine_intensity_slider");
                }
            }
        }

        /**
         * Item guid.
         */
        @NonNull
        public final String itemGUID;

        /**
         * Item free sample URL.
         */
        @NonNull
        public final String freeSampleURL;

        /**
         * Item shopping URL. This URL should be used to buy item.
         */
        @NonNull
        public final String shoppingURL;

        /**
         * Item more info URL.
         */
        @NonNull
        public final String moreInfoURL;

        /**
         * Hot item or not.
         */
        public final boolean hot;

        /**
         * Shade ID.
         */
        @NonNull
        public final String shadeId;

        /**
         * item info, contains the item content.
         */
        @NonNull
        public final ItemInfo info;

        /**
         * item thumbnail URL.
         */
        @NonNull
        public final String itemThumbnailURL;

        /**
         * item description.
         */
        @NonNull
        public final String itemDescription;

        /**
         * customized slot allow custom to parse item customer data.
         */
        @Nullable
        public final JsonElement customerInfo;

        /**
         * Instantiates a new SKU item.
         */
        public Item()
        {
            // Defaults for item keys absent from the JSON. Strings are "" and never null unless
            // the JSON sets them so.
            itemGUID = "";
            freeSampleURL = "";
            shoppingURL = "";
            moreInfoURL = "";
            hot = false;
            shadeId = "";
            // Every item without an "info" key shares this one ItemInfo.
            info = ItemInfo.instance;
            itemThumbnailURL = "";
            itemDescription = "";
            // Raw JSON left unparsed. It is null when the item has no customerInfo.
            customerInfo = null;
        }
    }

    /**
     * Extra information of SKU.
     */
    public static final class ExtraInfo
    {

        /**
         * eyewear info
         */
        @Nullable
        public final EyewearInfo eyewearInfo = null;

        /**
         * eyewearInfo stays null unless the JSON carries it. Callers must check for null before
         * reading the frames.
         */
        ExtraInfo()
        {
        }

        public static final class EyewearInfo
        {

            public final List<EyewearItem> eyewear_items = Collections.emptyList();

            /**
             * Unlike the other defaults, this is a new object per EyewearInfo, not a shared
             * singleton.
             */
            public final EyewearAttributes eyewear_attributes = new EyewearAttributes();

            EyewearInfo()
            {
            }

            public static final class EyewearAttributes
            {
                public final List<EyewearFrame> frames = Collections.emptyList();

                EyewearAttributes()
                {
                }

                public static final class EyewearFrame
                {
                    @NonNull
                    public final String frame_id;

                    @NonNull
                    public final String frame_thumbnail;

                    EyewearFrame()
                    {
                        frame_id = "";
                        frame_thumbnail = "";
                    }
                }
            }


            /**
             * eyewear config information
             */
            public static final class EyewearItem
            {
                @NonNull
                public final String item_guid;

                @NonNull
                public final String frame_id;

                EyewearItem()
                {
                    item_guid = "";
                    frame_id = "";
                }
            }

        }
    }

    /**
     * SKU information.
     */
    public static final class SkuInfo2
    {
        /**
         * Shared default for SkuMetadata.info and SkuBuilder.info.
         */
        static final SkuInfo2 instance = new SkuInfo2();

        @NonNull
        public final SkuTemplateJson.SkuRoot room = SkuTemplateJson.SkuRoot.instance;

        @NonNull
        public final ExtraSkuInfo extraskuinfo = ExtraSkuInfo.instance;

        private SkuInfo2()
        {
        }


        /**
         * Default extra SKU settings: edit mode on, live mode off.
         */
        static final class ExtraSkuInfo
        {
            static final ExtraSkuInfo instance = new ExtraSkuInfo();

            /**
             * TRUE means SKU can enable edit mode.
             */
            public final boolean editMode;

            /**
             * TRUE means SKU can enable live mode.
             */
            public final boolean liveMode;

            private ExtraSkuInfo()
            {
                // Applied when the JSON omits these keys.
                editMode = true;
                liveMode = false;
            }
        }
    }

    /**
     * Item position
     */
    private static final String PATTERN_POSITION_RING = "ring";

    /**
     * Tag for the debug logs of the attribute lookups.
     */
    private static final String LOG_TAG = "SkuMetadata";

    /**
     * The builder provide the way to build {@link SkuMetadata}.
     */
    public static final class SkuBuilder
    {
        /**
         * skuId
         */
        public long skuId = -1;

        /**
         * category name.
         */
        @NonNull
        public String type = "";

        /**
         * category subtype name.
         */
        @NonNull
        public String subType = "";

        /**
         * sku name
         */
        @NonNull
        public String skuName = "";

        /**
         * sku long name
         */
        @NonNull
        public String skuLongName = "";

        /**
         * sku guid.
         */
        @NonNull
        public String skuGUID = "";

        /**
         * vendor info
         */
        @NonNull
        public String vendor = "";

        /**
         * start date.
         */
        public long startDate = -1;

        /**
         * end date.
         */
        public long endDate = -1;

        /**
         * last modified date.
         */
        public long lastModified = -1;

        /**
         * list of sku items.
         */
        @NonNull
        public List<Item> items = Collections.emptyList();

        /**
         * list of sub-items.
         */
        @NonNull
        public List<Object> subItems = Collections.emptyList();

        /**
         * status code
         */
        public int statusCode = -1;

        /**
         * user's customer id
         */
        public long customerId = -1;

        /**
         * source customerID
         */
        @NonNull
        public String sourceCustomerId = "";

        /**
         * source vendor
         */
        @NonNull
        public String sourceVendor = "";

        /**
         * product id
         */
        @NonNull
        public String productId = "";

        /**
         * hide sku
         */
        public boolean hide = false;

        /**
         * SKU configuration
         */
        @NonNull
        public SkuInfo2 info = SkuInfo2.instance;

        /**
         * SKU extra information
         */
        @Nullable
        public ExtraInfo extraInfo = null;

        /**
         * describe if the sku is default applied sku.
         */
        public boolean isDefault = false;

        /**
         * Download URL to get sku content.
         */
        @NonNull
        public String content_zip = "";

        /**
         * Download URL to get embedded images.
         */
        @NonNull
        public String sku_images_room_zip = "";

        /**
         * Download URL to get menu images.
         */
        @NonNull
        public String sku_images_dfp_zip = "";

        /**
         * Download URL md5 to get sku content.
         */
        @NonNull
        public String content_zip_md5 = "";

        /**
         * Download URL md5 to get embedded images.
         */
        @NonNull
        public String sku_images_room_zip_md5 = "";

        /**
         * Download URL md5 to get menu images.
         */
        @NonNull
        public String sku_images_dfp_zip_md5 = "";

        /**
         * hidden attribute.
         */
        @NonNull
        private String hidden = "";

        /**
         * Background configuration.
         */
        @Nullable
        public BackgroundInfo backgroundInfo;

        /**
         * Only the GUID is required. Every other field starts at the same default as a parsed
         * response with that key missing.
         */
        public SkuBuilder(@NonNull String skuGuid)
        {
            this.skuGUID = skuGuid;
        }

        @NonNull
        public final SkuBuilder setBackground(@Nullable BackgroundInfo backgroundInfo)
        {
            this.backgroundInfo = backgroundInfo;
            // Setting a background also sets the status to OK (0). Without this call statusCode
            // stays -1, which fromCode maps to UNKNOWN.
            this.statusCode = StatusCode.OK.code;
            return this;
        }

        /**
         * Instantiates a new SKU data with current builder state.
         *
         * @return the SKU data, check {@link SkuMetadata}
         */
        @NonNull
        public final SkuMetadata build()
        {
            // Lists are handed over by reference, not copied.
            return new SkuMetadata(this);
        }
    }

    @NonNull
    public final Sku toSku()
    {
        return new Sku(this);
    }

    /**
     * Prints only the GUID. This is "" for a parsed response that had no skuGUID.
     */
    @Override
    public final String toString()
    {
        return skuGUID;
    }
}
