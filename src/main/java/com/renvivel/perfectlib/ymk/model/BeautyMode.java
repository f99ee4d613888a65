package com.renvivel.perfectlib.ymk.model;

import com.renvivel.perfectlib.ymk.model.SkuBeautyMode.FeatureType;
import com.renvivel.perfectlib.ymk.model.YMKFeatures.EventFeature;

/**
 * The effects that the makeup engine applies, each with the SKU type that feeds it and the
 * feature that analytics events name. Reshape modes take no SKU (their type is UNDEFINED).
 */
public enum BeautyMode {
  // The order is fixed: callers switch on ordinal() (BLUSH 0, EYE_SHADOW 7, EYE_LINES 9,
  // LIP_LINER 14, HAIR_DYE 44, the 3D-capable modes 3, 10 and 45 to 48, EARRINGS 48,
  // CUBE_EYEWEAR 50, BACKGROUND 57).
  BLUSH(FeatureType.BLUSH, EventFeature.Blush),
  SKIN_TONER(FeatureType.SKIN_TONER, EventFeature.Foundation),
  SKIN_SMOOTHER(FeatureType.SKIN_SMOOTH, EventFeature.SkinSmooth),
  EYE_BROW(FeatureType.EYE_BROW, EventFeature.Eyebrow),
  EYE_CONTACT(FeatureType.EYE_CONTACT, EventFeature.EyeColor),
  LIP_STICK(FeatureType.LIPSTICK, EventFeature.Lipstick),
  TEETH_WHITENER(FeatureType.TEETH_WHITEN, EventFeature.TeethWhiten),
  EYE_SHADOW(FeatureType.EYE_SHADOW, EventFeature.Eyeshadow),
  FACE_ART(FeatureType.FACE_ART, EventFeature.FaceArt),
  EYE_LINES(FeatureType.EYE_LINE, EventFeature.Eyeliner),
  EYE_LASHES(FeatureType.EYE_LASH, EventFeature.Eyelashes),
  FACE_CONTOUR(FeatureType.FACE_CONTOUR_PATTERN, EventFeature.FaceContourPattern),
  BRONZER(FeatureType.BRONZER, EventFeature.Bronzer),
  CONCEALER(FeatureType.CONCEALER, EventFeature.Concealer),
  LIP_LINER(FeatureType.LIP_LINER, EventFeature.LipLiner),
  // face reshaping (15 to 43)
  FACE_RESHAPE, FACE_RESHAPE_LEFT, FACE_RESHAPE_RIGHT,
  CHIN_RESHAPE, CHIN_RESHAPE_LEFT, CHIN_RESHAPE_RIGHT, CHIN_LENGTH,
  FACE_WIDTH, FACE_CHEEKBONE, FACE_JAW,
  NOSE_SIZE, NOSE_LENGTH, NOSE_BRIDGE, NOSE_TIP, NOSE_WING, NOSE_WIDTH,
  EYE_SIZE, EYE_SIZE_LEFT, EYE_SIZE_RIGHT, EYE_WIDTH, EYE_HEIGHT, EYE_DISTANCE, EYE_SLANT,
  LIP_SIZE, LIP_WIDTH, LIP_HEIGHT, LIP_HEIGHT_UPPER, LIP_HEIGHT_LOWER, LIP_PEAK,
  HAIR_DYE(FeatureType.HAIR_DYE, EventFeature.HairDye),
  // accessories
  EYE_WEAR(FeatureType.EYE_WEAR, EventFeature.Eyewear, true),
  REAL_3D_EYEWEAR(FeatureType.EYE_WEAR, EventFeature.Eyewear, true),
  HAIR_BAND(FeatureType.HAIR_BAND, EventFeature.Headband, true),
  EARRINGS(FeatureType.EARRINGS, EventFeature.Earrings, true),
  NECKLACE(FeatureType.NECKLACE, EventFeature.Necklace, true),
  CUBE_EYEWEAR(FeatureType.EYE_WEAR, EventFeature.Eyewear, true),
  FACE_ART_LAYER_2(FeatureType.FACE_ART, EventFeature.FaceArt),
  NAIL(FeatureType.NAIL, EventFeature.Nails),
  RING(FeatureType.RING, EventFeature.Ring, true),
  WATCH(FeatureType.WATCH, EventFeature.Watch, true),
  BRACELET(FeatureType.BRACELET, EventFeature.Bracelet, true),
  JEWELRY(FeatureType.JEWELRY, EventFeature.Jewelry, true),
  BACKGROUND(FeatureType.BACKGROUND, EventFeature.Background),
  UNDEFINED(FeatureType.UNDEFINED, EventFeature.UNDEFINED);

  private final FeatureType featureType;
  private final EventFeature eventFeature;
  private final boolean accessory;
  private final boolean reshape;

  /** A reshape mode. */
  BeautyMode() {
    this(FeatureType.UNDEFINED, EventFeature.UNDEFINED, false, true);
  }

  BeautyMode(FeatureType featureType, EventFeature eventFeature) {
    this(featureType, eventFeature, false, false);
  }

  BeautyMode(FeatureType featureType, EventFeature eventFeature, boolean accessory) {
    this(featureType, eventFeature, accessory, false);
  }

  BeautyMode(FeatureType featureType, EventFeature eventFeature, boolean accessory, boolean reshape) {
    this.featureType = featureType;
    this.eventFeature = eventFeature;
    this.accessory = accessory;
    this.reshape = reshape;
  }

  public FeatureType getFeatureType() {
    return featureType;
  }

  public EventFeature getEventFeature() {
    return eventFeature;
  }

  public boolean isAccessory() {
    return accessory;
  }

  public boolean isReshape() {
    return reshape;
  }

  /**
   * The first mode (in declaration order) fed by the SKU type skuType: "eye_wear" gives EYE_WEAR,
   * "face_art" FACE_ART. UNDEFINED for an unknown type.
   */
  public static BeautyMode valueOfSkuFeatureType(String skuType) {
    final FeatureType featureType = FeatureType.of(skuType);
    if (featureType == FeatureType.UNDEFINED) {
      return UNDEFINED;
    }
    for (BeautyMode mode : values()) {
      if (mode.featureType == featureType) {
        return mode;
      }
    }
    return UNDEFINED;
  }
}
