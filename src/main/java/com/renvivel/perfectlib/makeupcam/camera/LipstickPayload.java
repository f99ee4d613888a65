/*
 * Full lipstick request: style, base intensity, shimmer, transparency, gloss, shimmer density, an
 * optional list of LipstickLayer entries and a LipstickShape. Most values are fixed by the
 * constructor. The transition range stays 0 until setTransitionSetting is called, and each layer's
 * intensity can be read or changed by index.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.perfectlib.jniproxy.UIShimmer;

import java.util.List;

public final class LipstickPayload
{
    private final YMKPrimitiveData.LipstickStyle lipstickStyle;

    private final int intensity;

    private final UIShimmer shimmer;

    private final int transparency;

    private final int gloss;

    private final int shimmerDensity;

    private final List<LipstickLayer> layers;

    private int transitionStart;

    private int transitionEnd;

    private final LipstickShape lipstickShape;

    public LipstickPayload(
            final YMKPrimitiveData.LipstickStyle lipstickStyle,
            final int intensity,
            final UIShimmer shimmer,
            final int transparency,
            final int gloss,
            final int shimmerDensity,
            final List<LipstickLayer> lipstickLayers,
            final LipstickShape lipstickShape)
    {
        this.lipstickStyle = lipstickStyle;
        this.intensity = intensity;
        this.shimmer = shimmer;
        this.transparency = transparency;
        this.gloss = gloss;
        this.shimmerDensity = shimmerDensity;
        // The list is stored as given, without a copy, so it is shared with the caller and changes
        // through setLayerIntensity are visible to both. A null list is allowed, and the index
        // methods check for it.
        this.layers = lipstickLayers;
        this.lipstickShape = lipstickShape;
    }

    final int getIntensity()
    {
        return intensity;
    }

    final UIShimmer getShimmer()
    {
        return shimmer;
    }

    final YMKPrimitiveData.LipstickStyle getLipstickStyle()
    {
        return lipstickStyle;
    }

    final int getTransparency()
    {
        return transparency;
    }

    final int getTransitionStart()
    {
        return transitionStart;
    }

    final int getTransitionEnd()
    {
        return transitionEnd;
    }

    final int getGloss()
    {
        return gloss;
    }

    final int getShimmerDensity()
    {
        return shimmerDensity;
    }

    public final int getLayerIntensity(final int layerIndex)
    {
        // A null layer list or an index outside 0 to size-1 returns 0 rather than throwing. For
        // example, with two layers, index 2 gives 0.
        if (layers == null || layerIndex < 0 || layerIndex >= layers.size())
        {
            return 0;
        }

        return layers.get(layerIndex).getIntensity();
    }

    public final List<LipstickLayer> getLipstickLayers()
    {
        return layers;
    }

    public final LipstickShape getLipstickShape()
    {
        return lipstickShape;
    }

    public final void setLayerIntensity(final int layerIndex, final int intensity)
    {
        // Uses the same bounds check as the getter, so an invalid index or a null list is silently
        // ignored. A valid index changes the shared LipstickLayer in place.
        if (layers == null || layerIndex < 0 || layerIndex >= layers.size())
        {
            return;
        }

        layers.get(layerIndex).setIntensity(intensity);
    }

    /**
     * Both values are stored as given, with no ordering check between start and end.
     */
    public final void setTransitionSetting(final int transitionStart, final int transitionEnd)
    {
        this.transitionStart = transitionStart;
        this.transitionEnd = transitionEnd;
    }
}
