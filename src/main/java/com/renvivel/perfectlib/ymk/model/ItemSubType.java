package com.renvivel.perfectlib.ymk.model;

import java.util.Collections;
import java.util.List;

/**
 * The sub-types of a SKU type. A sub-type's key is the string that SKUs carry as their
 * sub-type; NONE, the key "", stands for "no sub-type".
 */
public enum ItemSubType {
  NONE(BeautyMode.UNDEFINED, "", YMKFeatures.EventFeature.UNDEFINED),
  EYELASHES(BeautyMode.EYE_LASHES, "eyelashes", YMKFeatures.EventFeature.Eyelashes),
  MASCARA(BeautyMode.EYE_LASHES, "mascara", YMKFeatures.EventFeature.Mascara),
  HIGHLIGHT(BeautyMode.FACE_CONTOUR, "highlight", YMKFeatures.EventFeature.FaceHighlight),
  CONTOUR(BeautyMode.FACE_CONTOUR, "contour", YMKFeatures.EventFeature.FaceContourPattern),
  HIGHLIGHT_CONTOUR(BeautyMode.FACE_CONTOUR, "highlight_contour", YMKFeatures.EventFeature.HighlightContour),
  EYEWEAR_CUBE(BeautyMode.EYE_WEAR, "eyewear_cube", YMKFeatures.EventFeature.Eyewear),
  EYEWEAR_3D(BeautyMode.EYE_WEAR, "eyewear_3d", YMKFeatures.EventFeature.Eyewear),
  NAIL_POLISH(BeautyMode.NAIL, "nail_polish", YMKFeatures.EventFeature.Nails),
  NAIL_TIP(BeautyMode.NAIL, "nail_tip", YMKFeatures.EventFeature.Nails);

  private final BeautyMode beautyMode;
  private final String key;
  private final YMKFeatures.EventFeature eventFeature;

  ItemSubType(BeautyMode beautyMode, String key, YMKFeatures.EventFeature eventFeature) {
    this.beautyMode = beautyMode;
    this.key = key;
    this.eventFeature = eventFeature;
  }

  public String getKey() {
    return key;
  }

  /**
   * The sub-type strings that SKUs of this sub-type are stored under.
   */
  public List<String> getQueryKeys() {
    return Collections.singletonList(key);
  }

  public YMKFeatures.EventFeature getEventFeature() {
    return eventFeature;
  }

  /**
   * The sub-type of mode whose key equals subType (case-insensitively); NONE for an empty,
   * unknown or other mode's sub-type. The eyewear sub-types belong to EYE_WEAR and to both
   * eyewear modes.
   */
  public static ItemSubType of(BeautyMode mode, String subType) {
    for (ItemSubType itemSubType : values()) {
      if (itemSubType != NONE && itemSubType.key.equalsIgnoreCase(subType)
          && (itemSubType.beautyMode == mode || itemSubType.beautyMode.getFeatureType() == mode.getFeatureType())) {
        return itemSubType;
      }
    }
    return NONE;
  }
}
