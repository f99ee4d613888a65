/*
 * Builds the display data of one SKU from a ProductInfo and a SkuItem, with create choosing the
 * Pattern subclass for pattern-type beauty modes and Palette for the rest. The base constructor
 * fills the shared fields and picks one action URL: the more-info URL first, then the shopping
 * URL, with ymk and amb redirect links unwrapped. Each subclass then settles its own name and
 * thumbnail. getPaletteColors works only on Palette instances; it computes their colors on first
 * call from the template, the pattern database or the stored SKU item, and caches the list on the
 * instance.
 */
package com.renvivel.perfectlib;

import android.net.Uri;
import android.text.TextUtils;

import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemOnlyDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class SkuInfo {
  /**
   * Placeholder with empty name and thumbnail, built by the private constructor; since it is
   * neither Palette nor Pattern, getPaletteColors gives it an empty list.
   */
  public static final SkuInfo NULL = new SkuInfo() {
    @Override
    public String getName() {
      return "";
    }

    @Override
    public String getThumbnailUrl() {
      return "";
    }
  };

  /**
   * Null only for NULL; real instances copy it from the ProductInfo.
   */
  private final PerfectEffect perfectEffect;
  final BeautyMode beautyMode;

  private String parentGuid = "";
  /**
   * The item guid from the SkuItem, used for database lookups and eyewear matching; it differs
   * from mappedId, which getGuid returns.
   */
  final String guid;
  private final String productGuid;

  private final String mappedId;
  private final String longName;
  private final String shoppingUrl;
  private final String moreInfoUrl;
  private final String actionUrl;
  private final ActionUrlType actionUrlType;
  private final boolean hot;
  private final String customerInfo;
  final VtoDetail vtoDetail;

  private SkuInfo() {
    perfectEffect = null;
    beautyMode = BeautyMode.UNDEFINED;
    guid = "";

    // NULL uses "N/A" for both ids, while its other strings are empty.
    productGuid = "N/A";
    mappedId = "N/A";
    // sku info
    longName = "";
    shoppingUrl = "";
    moreInfoUrl = "";
    actionUrl = "";
    actionUrlType = ActionUrlType.HIDDEN;
    hot = false;
    customerInfo = "";

    vtoDetail = VtoDetail.EMPTY;
  }

  SkuInfo(ProductInfo productInfo, String mappedId, SkuItem skuItem) {

    perfectEffect = productInfo.perfectEffect;
    beautyMode = productInfo.beautyMode;
    this.parentGuid = Nulls.toEmpty(productInfo.guid);
    guid = Nulls.toEmpty(skuItem.getItemGuid());

    // Taken from the product without Nulls.toEmpty, unlike the other ids.
    productGuid = productInfo.mappedId;
    this.mappedId = Nulls.toEmpty(mappedId);

    // sku info
    longName = Nulls.toEmpty(skuItem.getItemLongName());
    shoppingUrl = Nulls.toEmpty(skuItem.getShoppingUrl());
    moreInfoUrl = Nulls.toEmpty(skuItem.getMoreInfoUrl());

    // More-info wins when both URLs are set: with both filled, the type is MORE_INFO and the
    // shopping URL is ignored.
    if (!TextUtils.isEmpty(moreInfoUrl)) {
      actionUrl = unwrapRedirect(moreInfoUrl);
      actionUrlType = ActionUrlType.MORE_INFO;
    } else if (!TextUtils.isEmpty(shoppingUrl)) {
      actionUrl = unwrapRedirect(shoppingUrl);
      actionUrlType = ActionUrlType.SHOPPING;
    } else {
      actionUrl = "";
      actionUrlType = ActionUrlType.HIDDEN;
    }

    hot = skuItem.isHot();
    customerInfo = Nulls.toEmpty(skuItem.getCustomerInfo());

    // Called after every field above is set, so the VtoDetail sees them through this; the subclass
    // name and thumbnail are not yet assigned at this point.
    vtoDetail = VtoDetail.create(productInfo, this, skuItem);
  }

  /**
   * The subclass decides how name and thumbnail are derived, so the beauty mode of the product
   * fixes which one every SKU of it becomes.
   */
  static SkuInfo create(ProductInfo productInfo, String mappedId, SkuItem skuItem) {
    if (SkuTemplateUtils.isPatternType(productInfo.beautyMode)) {
      return new Pattern(productInfo, mappedId, skuItem);
    } else {
      return new Palette(productInfo, mappedId, skuItem);
    }
  }

  /**
   * Only ymk or amb URIs with a non-empty RedirectUrl query parameter are replaced, by that
   * parameter's value as Uri decodes it; any other URL, or one without the parameter, comes back
   * unchanged.
   */
  private static String unwrapRedirect(String url) {
    Uri uri = Uri.parse(url);
    if ("ymk".equals(uri.getScheme()) || "amb".equals(uri.getScheme())) {
      String redirectUrl = uri.getQueryParameter("RedirectUrl");
      if (!TextUtils.isEmpty(redirectUrl)) {
        return redirectUrl;
      }
    }
    return url;
  }

  public PerfectEffect getPerfectEffect() {
    return perfectEffect;
  }

  public abstract String getName();

  /**
   * Returns the mapped id, not the item guid.
   */
  public String getGuid() {
    return mappedId;
  }

  public String getLongName() {
    return longName;
  }

  public String getActionUrl() {
    return actionUrl;
  }

  public ActionUrlType getActionUrlType() {
    return actionUrlType;
  }

  public String getProductGuid() {
    return productGuid;
  }

  public boolean isHot() {
    return hot;
  }

  public String getCustomerInfo() {
    return customerInfo;
  }

  public abstract String getThumbnailUrl();

  public VtoDetail getVtoDetail() {
    return vtoDetail;
  }

  @Override
  public String toString() {
    return "guid:" + guid + ", mappedID:" + mappedId;
  }

  /**
   * colors is volatile so a list cached by getPaletteColors on one thread is seen by others; it
   * stays null until the first call.
   */
  static final class Palette extends SkuInfo {
    private final String name;
    private final String thumbnailUrl;

    volatile List<Integer> colors;

    Palette(ProductInfo productInfo, String mappedId, SkuItem skuItem) {
      super(productInfo, mappedId, skuItem);

      // Falls back to the color number when the item name is empty.
      name = !TextUtils.isEmpty(skuItem.getItemName())
          ? skuItem.getItemName() : Nulls.toEmpty(skuItem.getColorNumber());
      thumbnailUrl = DownloadImageHelper.getImagePath(productInfo.imageSource,
          Nulls.toEmpty(skuItem.getItemThumbnailPath()));

    }

    @Override
    public final String getName() {
      return name;
    }

    @Override
    public final String getThumbnailUrl() {
      return thumbnailUrl;
    }
  }

  /**
   * Thumbnail comes from an eyewear frame when one matches, else from the SKU's pattern.
   */
  static final class Pattern extends SkuInfo {
    private final String name;
    private final String thumbnailUrl;

    Pattern(ProductInfo productInfo, String mappedId, SkuItem skuItem) {
      super(productInfo, mappedId, skuItem);
      String thumb = "";

      YMKPrimitiveData.Pattern pattern = null;

      // check the thumbPath in eyewearInfo list
      final SkuMetadata.ExtraInfo.EyewearInfo eyewearInfo = productInfo.eyewearInfo;
      // Set before the eyewear search because the early return below leaves the constructor, and
      // this final field must already hold a value then.
      name = Nulls.toEmpty(skuItem.getItemName());
      if (eyewearInfo != null) {
        final List<SkuMetadata.ExtraInfo.EyewearInfo.EyewearItem> eyewear_items = eyewearInfo.eyewear_items;
        final SkuMetadata.ExtraInfo.EyewearInfo.EyewearAttributes eyewear_attributes =
            eyewearInfo.eyewear_attributes;
        // Search runs only when both the item list and the frame list are non-empty; the first
        // item whose guid equals this SKU's guid and whose frame has a non-empty thumbnail wins.
        if (!eyewear_items.isEmpty() && !eyewear_attributes.frames.isEmpty()) {
          for (SkuMetadata.ExtraInfo.EyewearInfo.EyewearItem eyewearItem : eyewear_items) {
            if (this.guid.equals(eyewearItem.item_guid)) {
              String frame_id = eyewearItem.frame_id;
              for (SkuMetadata.ExtraInfo.EyewearInfo.EyewearAttributes.EyewearFrame frame
                  : eyewear_attributes.frames) {
                if (frame_id.equals(frame.frame_id) && !TextUtils.isEmpty(frame.frame_thumbnail)) {
                  thumbnailUrl = DownloadImageHelper
                      .getImagePath(productInfo.imageSource, frame.frame_thumbnail);
                  return;
                }
              }
            }
          }
        }
      }

      // EARRINGS skip the pattern lookup and end with an empty thumbnail when no eyewear frame
      // matched.
      if (thumb.isEmpty() && productInfo.perfectEffect != PerfectEffect.EARRINGS) {
        String patternGeneralGuid = "";
        // Ring, bracelet, watch and necklace look up the pattern by the general pattern guid; all
        // other effects use the pattern guid.
        switch (productInfo.perfectEffect) {
          case RING:
          case BRACELET:
          case WATCH:
          case NECKLACE:
            patternGeneralGuid = skuItem.getPatternGeneralGuid();
            break;
          default:
            patternGeneralGuid = skuItem.getPatternGuid();
            break;
        }
        pattern = TemplateUtils.getPattern(patternGeneralGuid);

        // A template pattern's thumb path is turned into a file URI; without a template pattern
        // the item's stored general-pattern thumbnail path is used as it is, and otherwise the
        // thumbnail stays empty.
        if (pattern != null) {
          thumb = SubItemInfo.toFileUri(Nulls.toEmpty(pattern.getThumbPath()));
        } else if (!TextUtils.isEmpty(skuItem.getExtraDataObject().patternGeneral.thumbnailPath)) {
          thumb = skuItem.getExtraDataObject().patternGeneral.thumbnailPath;
        }
      }

      thumbnailUrl = thumb;
    }

    @Override
    public final String getName() {
      return name;
    }

    @Override
    public final String getThumbnailUrl() {
      return thumbnailUrl;
    }
  }

  /**
   * Non-Palette SKUs get an empty list; for Palette the first call computes and caches, and later
   * calls return the cached list.
   */
  static List<Integer> getPaletteColors(SkuInfo skuInfo) {
    if (skuInfo instanceof Palette) {
      final Palette palette = (Palette) skuInfo;

      if (palette.colors == null) {
        final List<Integer> colors;
        // For NAIL, a pattern palette entry takes priority: its first entry's pattern yields a
        // single parsed color when both texture mode and color are set, otherwise no colors.
        if (skuInfo.beautyMode == BeautyMode.NAIL) {
          final List<PatternPaletteInfo> list = PatternDao
              .getPatternPaletteInfos(YMKDatabase.getReadableDatabase(), skuInfo.guid, "1");
          if (list.isEmpty()) {
            colors = getTemplateColors(skuInfo);
          } else {
            final YMKPrimitiveData.Pattern p = TemplateUtils.getPattern(list.get(0).getPatternGuid());
            colors = p != null && !TextUtils.isEmpty(p.textureMode) && !TextUtils.isEmpty(p.color)
                ? ImmutableList.of(TemplateUtils.parseColor(p.color))
                : Collections.emptyList();
          }
        } else {
          colors = getTemplateColors(skuInfo);
        }
        palette.colors = colors;

        // Empty result falls back to the palette colors in the SKU item's stored extra data, read
        // from the database by this SKU's guid; no stored item leaves the list empty.
        if (palette.colors.isEmpty()) {
          final List<SkuItem> skuItems = SkuItemOnlyDao.getByItemGuids(YMKDatabase
              .getReadableDatabase(), Collections.singletonList(skuInfo.guid));
          palette.colors = skuItems != null && !skuItems.isEmpty()
              ? ImmutableList.copyOf(Lists.transform(
              TemplateCodec.toMakeupColors(skuItems.get(0).getExtraDataObject().paletteColor),
              c -> Objects.requireNonNull(c).getColor()
          ))
              : Collections.emptyList();
        }
        return palette.colors;
      } else {
        return palette.colors;
      }
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Converts the template's colors for this SKU guid to int colors, treating a null color list as
   * empty.
   */
  private static List<Integer> getTemplateColors(SkuInfo skuInfo) {
    return ImmutableList.copyOf(Lists.transform(
        Nulls.toEmpty(TemplateCodec.toMakeupColors(TemplateUtils.getColorsBySkuGuid(skuInfo.guid))),
        c -> Objects.requireNonNull(c).getColor()));
  }

  /**
   * HIDDEN means neither URL was set, so actionUrl is empty.
   */
  public enum ActionUrlType {
    SHOPPING, MORE_INFO, HIDDEN
  }
}
