package com.renvivel.perfectlib.makeupcam.template;

import android.text.TextUtils;

import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Names and number formats of the makeup templates. A template's category is the string of its
 * SKU type ("lipstick", "eye_shadow", ...).
 */
public final class TemplateConsts {

  /**
   * The languages of a template's texts, in the order that MultiLangText reads them; def, the
   * text without a language, comes last.
   */
  public enum LocaleEnum {
    enu, cht, chs, jpn, kor, deu, esp, fra, ita, plk, ptb, ptg, prt, rus, nld, idn, mys, tha, tur, fas, def
  }

  /**
   * Where a face contour pattern applies; a pattern's positions are these bits OR-ed together.
   */
  public enum PatternPosition {
    NONE(0),
    HIGHLIGHT(1),
    CONTOUR(2);

    private final int position;

    PatternPosition(int position) {
      this.position = position;
    }

    public int getPosition() {
      return position;
    }

    /**
     * Whether the positions bits include this one.
     */
    public boolean meet(int positions) {
      return (positions & position) != 0;
    }

    /**
     * The position named by a template attribute ("highlight", "contour"); NONE when empty or
     * unknown.
     */
    public static PatternPosition of(String name) {
      for (PatternPosition value : values()) {
        if (value.name().equalsIgnoreCase(TextUtils.isEmpty(name) ? "" : name.trim())) {
          return value;
        }
      }
      return NONE;
    }
  }

  /**
   * The feature elements of a makeup template (one per SKU type).
   */
  public static final List<String> FEATURE_TYPE_TAG_NAMES;

  static {
    final ImmutableList.Builder<String> names = ImmutableList.builder();
    for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
      if (type != SkuBeautyMode.FeatureType.UNDEFINED) {
        names.add(type.toString());
      }
    }
    FEATURE_TYPE_TAG_NAMES = names.build();
  }

  /**
   * Effect types that apply a pattern alone, with no palette: the accessories.
   */
  public static final Set<String> PATTERN_ONLY_EFFECTS = ImmutableSet.of(
      SkuBeautyMode.FeatureType.EYE_WEAR.toString(),
      SkuBeautyMode.FeatureType.EARRINGS.toString(),
      SkuBeautyMode.FeatureType.HAIR_BAND.toString(),
      SkuBeautyMode.FeatureType.NECKLACE.toString(),
      SkuBeautyMode.FeatureType.RING.toString(),
      SkuBeautyMode.FeatureType.WATCH.toString(),
      SkuBeautyMode.FeatureType.BRACELET.toString());

  private TemplateConsts() {
  }

  public static BeautyMode convertCategoryToBeautyMode(String category) {
    return BeautyMode.valueOfSkuFeatureType(category);
  }

  public static String convertBeautyModeToCategory(BeautyMode beautyMode) {
    return beautyMode.getFeatureType().toString();
  }

  public static int atoi(String value) {
    return atoi(value, 0);
  }

  /**
   * The number in value, its fraction dropped ("50.5" gives 50); defaultValue when value is
   * empty or no number.
   */
  public static int atoi(String value, int defaultValue) {
    if (TextUtils.isEmpty(value)) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return (int) atof(value, defaultValue);
    }
  }

  public static float atof(String value) {
    return atof(value, 0.0F);
  }

  public static float atof(String value, float defaultValue) {
    if (TextUtils.isEmpty(value)) {
      return defaultValue;
    }
    try {
      return Float.parseFloat(value.trim().toLowerCase(Locale.US));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
