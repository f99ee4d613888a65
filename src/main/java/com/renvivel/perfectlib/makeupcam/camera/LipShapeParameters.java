/*
 * Mutable holder of lip reshaping values that LiveMakeupCtrlInterface.setLipShape receives
 * together with a face index. It has an enable flag and six intensity fields, all public, so
 * callers can change them after construction.
 */
package com.renvivel.perfectlib.makeupcam.camera;

public final class LipShapeParameters {

    /**
     * The flag is stored independently of the intensities, and nothing here ties one to the other.
     */
    public boolean is_lip_shape_enabled;

    public int lip_shape_mshaped_intensity;

    public int lip_shape_width_intensity;

    public int lip_shape_size_intensity;

    public int lip_shape_height_intensity;

    public int lip_shape_height_upper_intensity;

    public int lip_shape_height_lower_intensity;

    /**
     * Sets the flag to false and every intensity to 0.
     */
    public LipShapeParameters()
    {
        this(false, 0, 0, 0, 0, 0, 0);
    }

    public LipShapeParameters(final boolean is_lip_shape_enabled, final int lip_shape_mshaped_intensity, final int lip_shape_width_intensity, final int lip_shape_size_intensity, final int lip_shape_height_intensity, final int lip_shape_height_upper_intensity, final int lip_shape_height_lower_intensity)
    {
        this.is_lip_shape_enabled = is_lip_shape_enabled;
        this.lip_shape_mshaped_intensity = lip_shape_mshaped_intensity;
        this.lip_shape_width_intensity = lip_shape_width_intensity;
        this.lip_shape_size_intensity = lip_shape_size_intensity;
        this.lip_shape_height_intensity = lip_shape_height_intensity;
        this.lip_shape_height_upper_intensity = lip_shape_height_upper_intensity;
        this.lip_shape_height_lower_intensity = lip_shape_height_lower_intensity;
    }
}
