package com.renvivel.perfectlib.makeupcam.camera;

/**
 * The engine's verdicts on the camera's face: 0 for unknown, else the codes that
 * {@link com.renvivel.perfectlib.PupilQualityCheck} names.
 */
public final class FaceQualityResult {
    public int m_face_area_quality;
    public int m_lighting_quality;
    public int m_naked_eye_quality;
    public int m_face_frontal_quality;
}
