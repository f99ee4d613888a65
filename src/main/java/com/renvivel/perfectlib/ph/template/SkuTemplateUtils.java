package com.renvivel.perfectlib.ph.template;

import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;

import java.util.EnumSet;
import java.util.Set;

/**
 * How the items of a SKU type are laid out. A SKU item is a palette (its sub-items are patterns)
 * or, for the pattern-based modes, a pattern (its sub-items are palettes). Pattern-major modes
 * have patterns and no palettes; some of them take their effect from the SKU's own template.
 */
public final class SkuTemplateUtils {

  private static final Set<BeautyMode> PATTERN_MAJOR = EnumSet.of(BeautyMode.EYE_WEAR,
      BeautyMode.CUBE_EYEWEAR, BeautyMode.REAL_3D_EYEWEAR, BeautyMode.EARRINGS,
      BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.RING, BeautyMode.WATCH,
      BeautyMode.BRACELET, BeautyMode.JEWELRY);

  private static final Set<BeautyMode> PATTERN_BASED;

  static {
    final Set<BeautyMode> modes = EnumSet.of(BeautyMode.EYE_CONTACT, BeautyMode.EYE_LASHES,
        BeautyMode.FACE_ART, BeautyMode.FACE_ART_LAYER_2, BeautyMode.NAIL);
    modes.addAll(PATTERN_MAJOR);
    PATTERN_BASED = modes;
  }

  private static final Set<BeautyMode> SKU_TEMPLATE = EnumSet.of(BeautyMode.NECKLACE,
      BeautyMode.RING, BeautyMode.WATCH, BeautyMode.BRACELET, BeautyMode.JEWELRY);

  private SkuTemplateUtils() {
  }

  public static BeautyMode getBeautyMode(String skuType) {
    return BeautyMode.valueOfSkuFeatureType(skuType);
  }

  public static SkuBeautyMode.FeatureType getFeatureType(String skuType) {
    return SkuBeautyMode.FeatureType.of(skuType);
  }

  public static SkuBeautyMode.FeatureType toFeatureType(String skuType) {
    return getFeatureType(skuType);
  }

  /** Whether the mode's SKU items are patterns. */
  public static boolean isPatternBased(BeautyMode beautyMode) {
    return PATTERN_BASED.contains(beautyMode);
  }

  public static boolean isPatternType(BeautyMode beautyMode) {
    return isPatternBased(beautyMode);
  }

  /** Whether the mode has patterns and no palettes. */
  public static boolean isPatternMajor(BeautyMode beautyMode) {
    return PATTERN_MAJOR.contains(beautyMode);
  }

  public static boolean isTemplateBased(BeautyMode beautyMode) {
    return isPatternMajor(beautyMode);
  }

  /** Whether the mode's effect comes from the SKU's own template. */
  public static boolean usesSkuTemplate(BeautyMode beautyMode) {
    return SKU_TEMPLATE.contains(beautyMode);
  }

  /** The palette of an item and sub-item of a SKU of type skuType. */
  public static String getPaletteGuid(String skuType, String skuItemGuid, String subItemGuid) {
    return isPatternBased(getBeautyMode(skuType)) ? subItemGuid : skuItemGuid;
  }

  /** The pattern of an item and sub-item of a SKU of type skuType. */
  public static String getPatternGuid(String skuType, String skuItemGuid, String subItemGuid) {
    return isPatternBased(getBeautyMode(skuType)) ? skuItemGuid : subItemGuid;
  }
}
