/*
 * Carries the output of a download step: a map of resource specs keyed by string. For ID system
 * queries it also holds the parsed patterns, textures, palettes and shapes, each paired with a
 * Long that IdSystemResultMapper stores in that item's template record. Both EMPTY instances hold
 * only empty collections.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.util.Pair;

import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.LipItem;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ph.template.attribute.PatternAttributeBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DownloadContext
{
    /**
     * Shared instance backed by an immutable empty map.
     */
    public static final DownloadContext EMPTY = new DownloadContext();

    public final Map<String, ResourceDownloadSpec> components;

    private DownloadContext()
    {
        this(Collections.<String, ResourceDownloadSpec>emptyMap());
    }

    public DownloadContext(Map<String, ResourceDownloadSpec> components)
    {
        this.components = components;
    }

    public static final class IdSystemResult extends DownloadContext
    {
        public static final IdSystemResult EMPTY2 = new IdSystemResult();

        public final Collection<Pair<ItemTemplateParser, Long>> patterns;
        public final Collection<Pair<PatternAttributeBuilder, Long>> textures;
        public final Collection<Pair<PaletteParser, Long>> palettes;
        public final Collection<Pair<LipItem, Long>> shapes;

        private IdSystemResult()
        {
            this(Collections.<Pair<ItemTemplateParser, Long>>emptyList(), Collections.<Pair<PatternAttributeBuilder, Long>>emptyList(), Collections.<Pair<PaletteParser, Long>>emptyList(), Collections.<Pair<LipItem, Long>>emptyList(), Collections.<String, ResourceDownloadSpec>emptyMap());
        }

        /**
         * Package-private, so only classes in this package build filled results. The collections
         * are stored as passed in.
         */
        IdSystemResult(
                Collection<Pair<ItemTemplateParser, Long>> patterns,
                Collection<Pair<PatternAttributeBuilder, Long>> textures,
                Collection<Pair<PaletteParser, Long>> palettes,
                Collection<Pair<LipItem, Long>> shapes,
                Map<String, ResourceDownloadSpec> components)
        {
            super(components);
            this.patterns = patterns;
            this.textures = textures;
            this.palettes = palettes;
            this.shapes = shapes;
        }
    }
}
