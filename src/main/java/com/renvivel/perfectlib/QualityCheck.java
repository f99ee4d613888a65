package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.LightingQualityResult;

/**
 * Public view over a LightingQualityResult; its code mapping matches the lighting check in
 * PupilQualityCheck.
 */
public final class QualityCheck {

  private final LightingQualityResult cameraResult;

  QualityCheck(LightingQualityResult cameraResult) {
    this.cameraResult = cameraResult;
  }

  /**
   * Gets LightingQuality by current quality result.
   *
   * @return LightingQuality
   */
  public final LightingQuality getLightingQuality() {
    // Codes 1 to 4 map to DARK, NORMAL, GOOD and UNEVEN; any other value returns UNKNOWN.
    switch (cameraResult.m_lighting_quality) {
      case 1:
        return LightingQuality.DARK;
      case 2:
        return LightingQuality.NORMAL;
      case 3:
        return LightingQuality.GOOD;
      case 4:
        return LightingQuality.UNEVEN;
      default:
        return LightingQuality.UNKNOWN;
    }
  }

  /**
   * The LightingQuality describes the brightness of the input image.
   */
  public enum LightingQuality {
    /** Unknown quality. */
    UNKNOWN,
    /** Too dark. */
    DARK,
    /** Brightness is not very high. */
    NORMAL,
    /** Good quality. */
    GOOD,
    /** Uneven lighting. */
    UNEVEN,
  }
}
