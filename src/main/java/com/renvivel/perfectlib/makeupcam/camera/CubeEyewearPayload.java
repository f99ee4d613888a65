package com.renvivel.perfectlib.makeupcam.camera;

import java.util.List;

/** Cube eyewear: the model files and the per-model settings that the template gives. */
public final class CubeEyewearPayload {
    public final List<String> eyewearModels;
    public final List<float[]> eyewearSettings;

    public CubeEyewearPayload(List<String> eyewearModels, List<float[]> eyewearSettings) {
        this.eyewearModels = eyewearModels;
        this.eyewearSettings = eyewearSettings;
    }
}
