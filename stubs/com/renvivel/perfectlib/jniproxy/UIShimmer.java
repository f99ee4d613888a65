// Stand-in for the native engine's shimmer value (native engine, see CUIMakeupLive): a plain
// holder.
package com.renvivel.perfectlib.jniproxy;

/** Stand-in for the native engine's shimmer value (native engine, see CUIMakeupLive): a plain holder. */
public class UIShimmer {
    private final int color;
    private final int intensity;
    private final int granularity;
    private final int density;

    public UIShimmer(int color, int intensity, int granularity, int density) {
        this.color = color;
        this.intensity = intensity;
        this.granularity = granularity;
        this.density = density;
    }

    public int getColor() {
        return color;
    }

    public int getIntensity() {
        return intensity;
    }

    public int getGranularity() {
        return granularity;
    }

    protected static long getCPtr(UIShimmer shimmer) {
        return shimmer == null ? 0 : System.identityHashCode(shimmer);
    }

    public int getDensity() {
        return density;
    }
}
