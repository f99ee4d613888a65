/*
 * Builds immutable descriptions of the selectable sub-items of a SKU, which are either palette
 * entries with their colors or patterns with a name and thumbnail. getSubItems reads the SKU's
 * beauty mode and GUID. It routes palette modes to getPaletteSubItems, which queries the database
 * and template palette, and regular modes to a pattern-ID query filtered by needsTextureFallback.
 * Every instance is made through Builder, whose setters turn null into empty values, and the
 * constructor converts the thumbnail path to a file URI.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemOnlyDao;
import com.renvivel.perfectlib.ph.template.LookRecord;
import com.renvivel.perfectlib.ph.template.SkuTemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

final class SubItemInfo {
  private final String id;
  private final String label;
  private final String name;
  private final List<Integer> colorIndexes;
  private final String thumbnail;
  private final List<SubItemInfo> subItems;

  private SubItemInfo(Builder builder) {
    id = builder.id;
    label = builder.label;
    name = builder.name;
    colorIndexes = builder.colorIndexes;
    // The builder's default thumbnail is empty, and toFileUri returns it unchanged, so items
    // without a thumbnail keep an empty string.
    thumbnail = toFileUri(builder.thumbnail);
    subItems = builder.subItems;
  }

  static SubItemInfo fromPattern(final YMKPrimitiveData.Pattern pattern) {
    return new SubItemInfo.Builder()
        .setId(pattern.getPatternID())
        .setName(pattern.getName().getLocaleText())
        .setThumbnail(pattern.getThumbPath())
        .build();
  }

  static SubItemInfo fromTemplateItem(final LookRecord lookRecord) {
    return new SubItemInfo.Builder()
        .setId(lookRecord.getGuid())
        .setName(lookRecord.getDisplayName())
        .setThumbnail(lookRecord.getThumbnail())
        .build();
  }

  /**
   * A non-empty path becomes a file URI string. An empty or null path, or one whose conversion
   * throws (which is logged), is returned as given.
   */
  static String toFileUri(String path) {
    if (!TextUtils.isEmpty(path)) {
      try {
        return Uri.fromFile(new File(path)).toString();
      } catch (Throwable e) {
        Log.e("SubItemInfo", "append file scheme failed with path=" + path, e);
      }
    }
    return path;
  }

  static List<SubItemInfo> getSubItems(SkuInfo skuInfo) {
    final BeautyMode beautyMode = skuInfo.beautyMode;
    final String skuItemGuid = skuInfo.guid;
    final List<SubItemInfo> subItems;

    // The database queries below are made only after this thread check.
    Threads.assertWorkerThread();

    if (TextUtils.isEmpty(skuItemGuid))
      return Collections.emptyList();

    // These modes have no sub-items and return an empty list before any query; every other mode
    // collects into a fresh list.
    switch (beautyMode) {
      case SKIN_TONER:
      case EYE_CONTACT:
      case EYE_WEAR:
      case HAIR_BAND:
      case HAIR_DYE:
        return Collections.emptyList();
      default:
        subItems = new LinkedList<>();
        break;
    }

    if (isPaletteMode(beautyMode)) {
      subItems.addAll(getPaletteSubItems(beautyMode, skuItemGuid));
    } else if (SkuTemplateUtils.isPatternMajor(beautyMode)) {
      // Pattern-major modes that are not palette modes are rejected with an exception rather than
      // an empty list.
      throw new UnsupportedOperationException("Pattern major isn't supported.");
    } else {
      // regular mode
      final List<String> patternIds = TextUtils.isEmpty(skuItemGuid) ? Collections.emptyList()
          : PatternDao.queryPatternIds(YMKDatabase.getReadableDatabase(), skuItemGuid, "", false);
      for (String patternId : patternIds) {
        final YMKPrimitiveData.Pattern pattern = TemplateUtils.getPattern(patternId);
        if (pattern != null) {
          // Patterns that are found but need texture fallback are dropped silently; only missing
          // patterns are logged.
          if (!needsTextureFallback(beautyMode, pattern.getTextureSupportedMode())) {
            subItems.add(fromPattern(pattern));
          }
        } else {
          Log.e("SubItemInfo", "[getSubItems] can not get pattern, ID=" + patternId);
        }
      }
    }

    // An empty result is still returned; it is only logged as suspicious.
    if (subItems.isEmpty()) {
      Log.e("SubItemInfo", "[getSubItems] beautyMode=" + beautyMode + " skuItem guid="
          + skuItemGuid + " subItem size=" + subItems.size() + ", is it correct?");
    }

    // The LinkedList is copied into an immutable list so callers cannot modify it.
    return ImmutableList.copyOf(subItems);
  }

  private static List<SubItemInfo> getPaletteSubItems(BeautyMode beautyMode, String skuItemGuid) {
    final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
    final YMKPrimitiveData.Palette palette = TemplateUtils.getPalette(skuItemGuid);
    final List<SubItemInfo> subItems = new LinkedList<>();
    final List<String> patternIds = PatternDao.queryPalettePatternIds(db, skuItemGuid, false);

    // Without a template palette or palette pattern IDs, the SKU item's stored palette colors are
    // used instead. This gives at most one sub-item, whose ID ends with the mode's suffix. If the
    // SKU item is not found, the list stays empty.
    if (palette == null || patternIds.isEmpty()) {
      final List<SkuItem> skuItems = SkuItemOnlyDao.getByItemGuids(db, Collections.singletonList(skuItemGuid));

      if (!MoreCollections.isEmpty(skuItems)) {
        // Each decoded makeup color is reduced to its int color value; a null entry throws
        // NullPointerException.
        final ImmutableList<Integer> paletteColors = ImmutableList.copyOf(
            Lists.transform(
                TemplateCodec.getMakeupColors(skuItems.get(0).getExtraDataObject().paletteColor),
                color -> ((YMKPrimitiveData.MakeupColor) Objects.requireNonNull(color)).getColor()));

        final SubItemInfo subItem = new SubItemInfo.Builder()
            .setId(ApplyEffectUtility.composeSubItemId(skuItemGuid, getPatternSuffix(beautyMode)))
            .setColorIndexes(
                selectByIndexes(
                    paletteColors,
                    PatternPaletteInfo.parsePaletteColorIndices(getPatternSuffix(beautyMode))))
            .build();
        subItems.add(subItem);
      }
    } else {
      // load individual palette/pattern and color chip
      final ImmutableList<Integer> paletteColors = ImmutableList.copyOf(
          Lists.transform(
              TemplateCodec.getMakeupColors(palette),
              color -> ((YMKPrimitiveData.MakeupColor) Objects.requireNonNull(color)).getColor()));

      // One sub-item is made per pattern ID. The values stored as color indexes are the palette
      // colors picked by the indices parsed from that pattern ID.
      for (final String patternId : patternIds) {
        final SubItemInfo subItem = new SubItemInfo.Builder()
            .setId(ApplyEffectUtility.composeSubItemId(skuItemGuid, patternId))
            .setColorIndexes(selectByIndexes(paletteColors, PatternPaletteInfo.parsePaletteColorIndices(patternId)))
            .build();
        subItems.add(subItem);
      }
    }
    return subItems;
  }

  /**
   * Returns source itself when indexes is null or empty. Otherwise it returns a new list of
   * source.get(index) in the given order, keeping repeats. For source [a, b, c] and indexes [2, 0]
   * the result is [c, a]. An index outside source throws IndexOutOfBoundsException.
   */
  static <T> List<T> selectByIndexes(List<T> source, Collection<Integer> indexes) {
    if (MoreCollections.isEmpty(indexes)) {
      return source;
    }

    final List<T> ret = new LinkedList<>();

    for (Integer index : indexes) {
      ret.add(source.get(index));
    }
    return ret;
  }

  static boolean isPaletteMode(BeautyMode beautyMode) {
    switch (beautyMode) {
      case FACE_CONTOUR:
      case LIP_LINER:
      case EYE_SHADOW:
      case EYE_LINES:
      case BRONZER:
      case CONCEALER:
      case BLUSH:
        return true;

      default:
        return false;
    }
  }

  /**
   * Returns true only when the mode's ordinal is one of the six listed and the pattern's texture
   * mode does not support 3D; getSubItems then skips that pattern.
   */
  static boolean needsTextureFallback(BeautyMode beautyMode,
                                      YMKPrimitiveData.TextureSupportedMode textureSupportedMode) {
    // matched by the enum's ordinal
    switch (beautyMode.ordinal()) {
      case 45:
      case 46:
      case 3:
      case 10:
      case 47:
      case 48:
        return !textureSupportedMode.is3dSupported();

      default:
        return false;
    }
  }

  /**
   * LIP_LINER and FACE_CONTOUR use the suffix "0" and all other modes an empty one. The suffix is
   * both appended to the sub-item ID and parsed for palette color indices.
   */
  private static String getPatternSuffix(BeautyMode beautyMode) {
    final String patternSuffix;
    switch (beautyMode) {
      case LIP_LINER:
        patternSuffix = "0";
        break;
      case FACE_CONTOUR:
        patternSuffix = "0";
        break;
      default:
        patternSuffix = "";
    }

    return patternSuffix;
  }

  public final String getId() {
    return id;
  }

  public final String getName() {
    return this.name;
  }

  public final List<Integer> getColorIndexes() {
    return colorIndexes;
  }

  public final String getThumbnail() {
    return this.thumbnail;
  }

  /**
   * Defaults are empty strings and empty lists, and the setters map null to empty, so a built item
   * holds no null in these fields.
   */
  static class Builder {
    private String id = "";
    private String label = "";
    private String name = "";
    private List<Integer> colorIndexes = Collections.emptyList();
    private String thumbnail = "";
    private List<SubItemInfo> subItems = Collections.emptyList();

    final Builder setId(String id) {
      this.id = Nulls.toEmpty(id);
      return this;
    }

    final Builder setColorIndexes(List<Integer> colorIndexes) {
      this.colorIndexes = Nulls.toEmpty(colorIndexes);
      return this;
    }

    final SubItemInfo build() {
      return new SubItemInfo(this);
    }

    final SubItemInfo.Builder setName(String name) {
      this.name = Nulls.toEmpty(name);
      return this;
    }

    final SubItemInfo.Builder setThumbnail(String thumbnail) {
      this.thumbnail = Nulls.toEmpty(thumbnail);
      return this;
    }
  }
}
