/*
 * Describes one product built either from a SKU database row or from a background record. The
 * constructors resolve the effect, copy the display strings, choose a thumbnail URL and keep
 * optional eyewear data. Its shade-level SkuInfo entries are appended afterwards through addSkus.
 * The public getters read the stored values, and getGuid reports the mapped id, while the source
 * guid stays internal.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuPayloads;
import com.renvivel.perfectlib.ph.template.SkuTemplateJson;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.ItemSubType;
import com.renvivel.perfectlib.ymk.utility.Nulls;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains product information, including mapped id and logical id.
 * <br />
 * <br />
 * SDK returns product info, the {@link #getGuid()} will return mapped id, but not logical id.
 */
public final class ProductInfo {

    /**
     * A synchronized list, because addSkus may append after construction; getSkus wraps this same
     * list, so callers see later additions.
     */
    private final List<SkuInfo> skuInfos = Collections.synchronizedList(new LinkedList<SkuInfo>());

    ProductInfo(final PerfectEffect perfectEffect,
                final String mappedId,
                final Sku sku,
                final Configuration.ImageSource imageSource) {

        this.perfectEffect = perfectEffect;
        // The mode always comes from the effect, not from the caller. Through the BeautyMode
        // constructor, a FACE_ART_LAYER_2 SKU is stored with mode FACE_ART because of() maps it
        // that way.
        this.beautyMode = this.perfectEffect.beautyMode;
        this.mappedId = mappedId;
        this.imageSource = imageSource;

        this.guid = Nulls.toEmpty(sku.getSkuGuid());
        this.name = Nulls.toEmpty(sku.getSkuName());
        this.longName = Nulls.toEmpty(sku.getSkuLongName());
        this.vendor = Nulls.toEmpty(sku.getVendor());

        // Parses the SKU's info JSON. A null result, a missing room, or empty skus lists all throw
        // in the next step and land in the catch.
        final SkuMetadata.SkuInfo2 skuInfo2 = GsonHelper.GSON.fromJson(sku.getInfo(), SkuMetadata.SkuInfo2.class);
        SkuTemplateJson.SkuItem rewritedSkuItem;
        try {
            // Only the first item of the first room SKU is used to build image paths.
            rewritedSkuItem = skuInfo2.room.skus.get(0).sku.get(0);
        } catch (Throwable e) {
            Log.e("ProductInfo", "this SKU without room info, id=" + sku.getSkuGuid());
            // Falls back to the shared default SkuItem so the thumbnail lookups below still run.
            rewritedSkuItem = SkuTemplateJson.SkuItem.instance;
        }

        String thumbnailUrl;
        thumbnailUrl = DownloadImageHelper.getImagePath(imageSource, rewritedSkuItem.getThumbnailPath(sku));
        String menuPopupUrl = DownloadImageHelper.getImagePath(imageSource, rewritedSkuItem.getMenuPopupPath(sku));
        String menuUrl = DownloadImageHelper.getImagePath(imageSource, rewritedSkuItem.getMenuPath(sku));
        // Precedence is thumbnail, then menu popup, then menu. If the first two are empty, the
        // menu URL is used even when it is empty as well.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            this.thumbnailUrl = thumbnailUrl;
        } else if (!TextUtils.isEmpty(menuPopupUrl)) {
            this.thumbnailUrl = menuPopupUrl;
        } else {
            this.thumbnailUrl = menuUrl;
        }
        // Extra info is optional; without it, eyewearInfo stays null.
        SkuMetadata.ExtraInfo extraInfo = GsonHelper.GSON.fromJson(sku.getExtraInfo(), SkuMetadata.ExtraInfo.class);
        if (extraInfo != null) {
            this.eyewearInfo = extraInfo.eyewearInfo;
        } else {
            this.eyewearInfo = null;
        }
    }

    ProductInfo(final BeautyMode beautyMode,
                final String mappedId,
                final Sku sku,
                final Configuration.ImageSource imageSource) {
        // The subtype comes from the mode plus the SKU's raw subtype. An unsupported combination
        // makes of() throw IllegalArgumentException out of this constructor.
        this(PerfectEffect.of(
                beautyMode,
                ItemSubType.of(beautyMode, sku.getSubType())),
                mappedId,
                sku,
                imageSource);
    }

    ProductInfo(final String mappedId,
                final BackgroundInfo backgroundInfo,
                final Configuration.ImageSource imageSource) {

        // Background products always use the BACKGROUND effect, whatever the record contains.
        this.perfectEffect = PerfectEffect.BACKGROUND;
        this.beautyMode = this.perfectEffect.beautyMode;
        this.mappedId = mappedId;
        this.imageSource = imageSource;

        this.guid = Nulls.toEmpty(backgroundInfo.guid);
        SkuPayloads.SkuPayload payload = backgroundInfo.getParsedPayload();
        // Without a parsed payload, the names are empty and the thumbnail is the record's own
        // path, not passed through DownloadImageHelper.
        if (payload != null) {
            this.name = Nulls.toEmpty(payload.data.name);
            this.longName = Nulls.toEmpty(payload.data.description);
            this.thumbnailUrl = DownloadImageHelper.getImagePath(imageSource, payload.data.thumbnail);
        } else {
            this.name = "";
            this.longName = "";
            this.thumbnailUrl = backgroundInfo.getThumbnailPath();
        }
        // Backgrounds carry no vendor or eyewear data.
        this.vendor = "";
        this.eyewearInfo = null;
    }

    /**
     * Appends in one synchronized call; repeated calls accumulate, and duplicates are not
     * filtered.
     */
    final void addSkus(final List<SkuInfo> skuList) {
        skuInfos.addAll(skuList);
    }

    /**
     * The SKU or background guid, kept separate from mappedId, which is what getGuid returns.
     */
    final String guid;
    final PerfectEffect perfectEffect;
    final BeautyMode beautyMode;
    final String mappedId;
    final Configuration.ImageSource imageSource;
    private final String name;
    private final String longName;
    private final String thumbnailUrl;
    private final String vendor;
    final SkuMetadata.ExtraInfo.EyewearInfo eyewearInfo;

    /**
     * Returns the product guid.
     */
    public final String getGuid() {
        return mappedId;
    }

    /**
     * Returns the product name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the product long name.
     */
    public final String getLongName() {
        return longName;
    }

    /**
     * Returns the thumbnail url.
     */
    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Returns the product vendor.
     */
    public final String getVendor() {
        return vendor;
    }

    /**
     * The {@link com.renvivel.perfectlib.PerfectEffect}.
     */
    public final PerfectEffect getPerfectEffect() {
        return perfectEffect;
    }

    /**
     * Returns the unmodifiable {@link java.util.List} of {@link com.renvivel.perfectlib.SkuInfo}
     */
    public final List<SkuInfo> getSkus() {
        // A read-only view over the live list, not a copy.
        return Collections.unmodifiableList(skuInfos);
    }

    @Override
    public final String toString() {
        return "guid:" + guid +
                ", mappedID:" + mappedId +
                ", items:" + skuInfos;
    }
}
