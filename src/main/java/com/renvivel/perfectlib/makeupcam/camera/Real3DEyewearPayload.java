package com.renvivel.perfectlib.makeupcam.camera;

/** Real 3D eyewear: how the model sits on the face and how it is lit, as the template gives them. */
public final class Real3DEyewearPayload implements PayloadValidator {
    public final float[] modelSettings;
    public final float[] renderSettings;

    public Real3DEyewearPayload(float[] modelSettings, float[] renderSettings) {
        this.modelSettings = modelSettings;
        this.renderSettings = renderSettings;
    }

    @Override
    public void validate() {
        if (modelSettings == null || renderSettings == null) {
            throw new IllegalArgumentException("eyewear settings are missing");
        }
    }
}
