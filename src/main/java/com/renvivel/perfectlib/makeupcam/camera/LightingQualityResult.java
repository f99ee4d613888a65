package com.renvivel.perfectlib.makeupcam.camera;

/** The engine's verdict on the camera's lighting: 0 for unknown, else the codes that QualityCheck names. */
public final class LightingQualityResult {
    public int m_lighting_quality;
}
