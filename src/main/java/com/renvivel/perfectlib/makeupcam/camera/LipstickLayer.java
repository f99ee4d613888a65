/*
 * One lipstick layer: a type with intensity, gloss and transparency, plus an optional shimmer
 * whose packed color is split into red, green and blue bytes. Intensity is the only value that can
 * change, through setIntensity, which LipstickPayload.setLayerIntensity calls by index.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.jniproxy.UIShimmer;

public final class LipstickLayer 
{
    private final int gloss;

    private final YMKPrimitiveData.LipstickType lipstickType;

    private final int transparency;

    private final UIShimmer shimmer;

    private int intensity;

    public LipstickLayer(final YMKPrimitiveData.LipstickType lipstickType, 
                         final int intensity, 
                         final int gloss, 
                         final int transparency, 
                         final UIShimmer shimmer)
    {
        this.lipstickType = lipstickType;
        this.intensity = intensity;
        this.gloss = gloss;
        this.transparency = transparency;
        this.shimmer = shimmer;
    }

    public final int getGloss()
    {
        return gloss;
    }

    public final int getIntensity()
    {
        return intensity;
    }

    public final YMKPrimitiveData.LipstickType getLipstickType()
    {
        return lipstickType;
    }

    public final UIShimmer getShimmer()
    {
        return shimmer;
    }

    /**
     * Every shimmer getter returns 0 when shimmer is null instead of throwing.
     */
    public final int getShimmerBlue()
    {
        // Blue is the low byte of the packed color, so 0x336699 gives 0x99, which is 153.
        return shimmer != null ? shimmer.getColor() & 0xFF : 0;
    }

    public final int getShimmerDensity()
    {
        return shimmer != null ? shimmer.getDensity() : 0;
    }

    public final int getShimmerGranularity()
    {
        return shimmer != null ? shimmer.getGranularity() : 0;
    }

    public final int getShimmerGreen()
    {
        // Shift binds tighter than &, so this is (color >> 8) & 0xFF, and 0x336699 gives 0x66,
        // which is 102.
        return shimmer != null ? shimmer.getColor() >> 8 & 0xFF : 0;
    }

    public final int getShimmerIntensity()
    {
        return shimmer != null ? shimmer.getIntensity() : 0;
    }

    public final int getShimmerRed()
    {
        // Takes bits 16 to 23, so 0x336699 gives 0x33, which is 51. Any byte above them is masked
        // off.
        return shimmer != null ? shimmer.getColor() >> 16 & 0xFF : 0;
    }

    public final int getTransparency()
    {
        return transparency;
    }

    public final void setIntensity(final int intensity)
    {
        this.intensity = intensity;
    }
}
