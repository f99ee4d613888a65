package com.renvivel.perfectlib.ymk.model;

import java.util.Locale;

/**
 * Features as the analytics events name them.
 */
public final class YMKFeatures {

  private YMKFeatures() {
  }

  public enum EventFeature {
    UNDEFINED,
    Eyeshadow,
    Eyeliner,
    Eyelashes,
    Mascara,
    Eyebrow,
    EyeColor,
    Blush,
    Foundation,
    SkinSmooth,
    Lipstick,
    LipLiner,
    HairDye,
    Wig,
    FaceContourPattern,
    FaceHighlight,
    HighlightContour,
    FaceArt,
    TeethWhiten,
    Bronzer,
    Concealer,
    Eyewear,
    Earrings,
    Headband,
    Necklace,
    Ring,
    Watch,
    Bracelet,
    Jewelry,
    Nails,
    Background,
    FaceContour,
    DoubleEyelid;

    /**
     * The prefix of the event keys of this feature: its name in lower case ("lipstick").
     */
    public String getApplyPrefixName() {
      return name().toLowerCase(Locale.US);
    }
  }
}
