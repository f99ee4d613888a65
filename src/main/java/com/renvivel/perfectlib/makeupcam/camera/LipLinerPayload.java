/*
 * Lip liner settings gathered by a builder: a liner type, thickness, smoothness, three enlarge
 * amounts and a non-empty list of per-pattern settings. The builder's setters fill plain fields,
 * and build() copies them into final fields, failing if settings was never given. guidToType
 * chooses a liner type by asking a caller-supplied function for the list's texture name.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.jniproxy.VN_Lipliner_Type;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class LipLinerPayload
{
    final VN_Lipliner_Type type;

    final int thickness;

    final int smoothness;

    final int widthEnlarge;

    final int upperEnlarge;

    final int lowerEnlarge;

    private final List<Setting> settings;

    private LipLinerPayload(final Builder builder)
    {
        this.type = builder.type;
        this.thickness = builder.thickness;
        this.smoothness = builder.smoothness;
        this.widthEnlarge = builder.widthEnlarge;
        this.upperEnlarge = builder.upperEnlarge;
        this.lowerEnlarge = builder.lowerEnlarge;
        // settings is the only builder value with no default, so calling build() before
        // settings(...) throws NullPointerException here.
        this.settings = Objects.requireNonNull(builder.settings);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Returns LIPLINER_BRIGHT only when the list is non-empty and the function yields
     * lip_liner_texture_satin, ignoring case. An empty list returns LIPLINER_THICK without calling
     * the function. Any other name, null included, also gives LIPLINER_THICK.
     */
    public static <T> VN_Lipliner_Type guidToType(final List<T> guide,
                                                  final Function<List<T>, String> fetchTextureNotation)
    {
        try {
            return !MoreCollections.isEmpty(guide) && "lip_liner_texture_satin".equalsIgnoreCase(fetchTextureNotation.apply(guide)) ?
                    VN_Lipliner_Type.LIPLINER_BRIGHT : VN_Lipliner_Type.LIPLINER_THICK;
        }
        catch (Throwable t)
        {
            // Function.apply may throw checked exceptions, so the throwable is handed to
            // Unchecked.of and whatever that returns is thrown.
            throw Unchecked.of(t);
        }
    }

    public final List<Setting> getSettings()
    {
        return settings;
    }

    public static class Builder
    {
        /**
         * type starts as LIPLINER_THICK, and the numeric fields stay 0 unless their setters are
         * called.
         */
        VN_Lipliner_Type type = VN_Lipliner_Type.LIPLINER_THICK;

        int thickness;

        int smoothness;

        int widthEnlarge;

        int upperEnlarge;

        int lowerEnlarge;

        List<Setting> settings;

        public LipLinerPayload build()
        {
            return new LipLinerPayload(this);
        }

        public Builder lowerEnlarge(final int lowerEnlarge)
        {
            this.lowerEnlarge = lowerEnlarge;
            return this;
        }

        /**
         * An empty list fails with IllegalArgumentException. The stored ImmutableList copy is
         * detached from the caller's list, so adding or removing entries there later does not
         * reach the payload. A null list fails on isEmpty(), and null elements fail inside copyOf.
         */
        public Builder settings(final List<Setting> settings)
        {
            Preconditions.checkArgument(!settings.isEmpty());
            this.settings = ImmutableList.copyOf(settings);
            return this;
        }

        public Builder smoothness(final int smoothness)
        {
            this.smoothness = smoothness;
            return this;
        }

        public Builder thickness(final int thickness)
        {
            this.thickness = thickness;
            return this;
        }

        public Builder type(final VN_Lipliner_Type type)
        {
            // Null is rejected, so the default can only be replaced by a real type.
            this.type = Objects.requireNonNull(type);
            return this;
        }

        public Builder upperEnlarge(final int upperEnlarge)
        {
            this.upperEnlarge = upperEnlarge;
            return this;
        }

        public Builder widthEnlarge(final int widthEnlarge)
        {
            this.widthEnlarge = widthEnlarge;
            return this;
        }
    }

    /**
     * One pattern and palette choice with its mask and color indexes and its colors. The three ids
     * and the color list must be non-null.
     */
    public static final class Setting
    {
        private final String patternId;

        private final String paletteId;

        private final String subPaletteId;

        private final int paletteColorIndex;

        private final int patternMaskIndex;

        private final List<YMKPrimitiveData.MakeupColor> colors;

        public Setting(
                final String patternId,
                final String paletteId,
                final String subPaletteId,
                final int paletteColorIndex,
                final int patternMaskIndex,
                final List<YMKPrimitiveData.MakeupColor> colors)
        {
            this.patternId = Objects.requireNonNull(patternId, "patternId == null");
            this.paletteId = Objects.requireNonNull(paletteId, "paletteId == null");
            this.subPaletteId = Objects.requireNonNull(subPaletteId, "subPaletteId == null");
            this.paletteColorIndex = paletteColorIndex;
            this.patternMaskIndex = patternMaskIndex;
            Objects.requireNonNull(colors, "colors == null");

            // Each entry is rebuilt with new MakeupColor(c), so this list holds its own instances
            // rather than the caller's.
            this.colors = new ArrayList<>();
            for (final YMKPrimitiveData.MakeupColor c : colors)
                this.colors.add(new YMKPrimitiveData.MakeupColor(c));
        }
 
        /**
         * Returns a read-only view: the list cannot be changed through it, but the MakeupColor
         * objects inside it are the stored ones.
         */
        public final List<YMKPrimitiveData.MakeupColor> getColors()
        {
            return Collections.unmodifiableList(colors);
        }

        public final int getPaletteColorIndex()
        {
            return paletteColorIndex;
        }

        public final String getPaletteId()
        {
            return paletteId;
        }

        public final String getPatternId()
        {
            return patternId;
        }

        public final int getPatternMaskIndex()
        {
            return patternMaskIndex;
        }

        public final String getSubPaletteId()
        {
            return subPaletteId;
        }
    }
}
