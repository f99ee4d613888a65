package com.renvivel.perfectlib.ymk.model;

import java.util.Locale;

/**
 * The SKU types of the content server. A type's string is its lower-case name ("lipstick",
 * "eye_shadow", ...), the same string that templates use as their category.
 */
public final class SkuBeautyMode {

  private SkuBeautyMode() {
  }

  public enum FeatureType {
    UNDEFINED,
    EYE_SHADOW,
    EYE_LINE,
    EYE_LASH,
    EYE_BROW,
    EYE_CONTACT,
    BLUSH,
    SKIN_TONER,
    SKIN_SMOOTH,
    LIPSTICK,
    LIP_LINER,
    HAIR_DYE,
    FACE_CONTOUR_PATTERN,
    FACE_ART,
    TEETH_WHITEN,
    BRONZER,
    CONCEALER,
    EYE_WEAR,
    EARRINGS,
    HAIR_BAND,
    NECKLACE,
    RING,
    WATCH,
    BRACELET,
    JEWELRY,
    NAIL(15),
    BACKGROUND;

    /**
     * The highest makeup version of a type's content that this SDK reads.
     */
    private final int makeupVersion;

    FeatureType() {
      this(9);
    }

    FeatureType(int makeupVersion) {
      this.makeupVersion = makeupVersion;
    }

    @Override
    public String toString() {
      return name().toLowerCase(Locale.US);
    }

    /**
     * The type for a SKU type string, compared case-insensitively; UNDEFINED when unknown.
     */
    public static FeatureType of(String type) {
      for (FeatureType featureType : values()) {
        if (featureType.toString().equalsIgnoreCase(type)) {
          return featureType;
        }
      }
      return UNDEFINED;
    }

    public static int getMakeupVersion(String type) {
      return of(type).makeupVersion;
    }
  }
}
