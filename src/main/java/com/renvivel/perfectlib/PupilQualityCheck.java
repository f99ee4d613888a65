package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.FaceQualityResult;

/**
 * Public view over a FaceQualityResult that turns its integer quality codes into enums.
 */
public final class PupilQualityCheck {

    private final FaceQualityResult cameraResult;

    PupilQualityCheck(FaceQualityResult cameraResult) {
        this.cameraResult = cameraResult;
    }

    public final FaceAreaQuality getFaceAreaQuality() {
        // Codes 1 to 4 map in enum order after UNKNOWN. Any other value, including 0, gives
        // UNKNOWN.
        switch (cameraResult.m_face_area_quality) {
            case 1:
                return FaceAreaQuality.TOO_SMALL;
            case 2:
                return FaceAreaQuality.TOO_LARGE;
            case 3:
                return FaceAreaQuality.OUT_OF_BOUNDARY;
            case 4:
                return FaceAreaQuality.GOOD;
            default:
                return FaceAreaQuality.UNKNOWN;
        }
    }

    public final LightingQuality getLightingQuality() {
        // Uses the same codes as QualityCheck.getLightingQuality: 1 is DARK through 4 UNEVEN, and
        // anything else is UNKNOWN.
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

    public final NakedEyeQuality getNakedEyeQuality() {
        // Only 1 and 2 are known codes; every other value yields UNKNOWN.
        switch (cameraResult.m_naked_eye_quality) {
            case 1:
                return NakedEyeQuality.YES;
            case 2:
                return NakedEyeQuality.NO;
            default:
                return NakedEyeQuality.UNKNOWN;
        }
    }

    public final FaceFrontalQuality getFaceFrontalQuality() {
        // Only 1 and 2 are known codes; every other value yields UNKNOWN.
        switch (cameraResult.m_face_frontal_quality) {
            case 1:
                return FaceFrontalQuality.BAD;
            case 2:
                return FaceFrontalQuality.GOOD;
            default:
                return FaceFrontalQuality.UNKNOWN;
        }
    }

    /**
     * The NakedEyeQuality indicates whether the naked eye can be detected in the image captured.
     */
    public enum NakedEyeQuality {
        /**
         * Returned for any code other than 1 or 2.
         */
        UNKNOWN,
        /**
         * Detected naked eye
         */
        YES,
        /**
         * Didn't detect naked eye
         */
        NO,
    }

    /**
     * The LightingQuality describes the brightness of the input image
     */
    public enum LightingQuality {
        /**
         * Returned for codes outside 1 to 4.
         */
        UNKNOWN,
        /**
         * Too dark
         */
        DARK,
        /**
         * Brightness is not very high
         */
        NORMAL,
        /**
         * Good
         */
        GOOD,
        /**
         * Uneven lighting
         */
        UNEVEN,
    }

    /**
     * Face frontal quality
     */
    public enum FaceFrontalQuality {
        /**
         * Returned for any code other than 1 or 2.
         */
        UNKNOWN,
        /**
         * Face pose is not front facing.
         */
        BAD,
        /**
         * Face pose is acceptable and front facing.
         */
        GOOD,
    }

    /**
     * Face size and placement result. UNKNOWN is returned for codes outside 1 to 4.
     */
    public enum FaceAreaQuality {
        UNKNOWN,
        /**
         * Face is too small to do pupil detection.
         */
        TOO_SMALL,
        /**
         * Face area is too large.
         */
        TOO_LARGE,
        /**
         * Face is too close to the edges of the frame.
         */
        OUT_OF_BOUNDARY,
        /**
         * Face size is good
         */
        GOOD,
    }
}
