/*
 * Holds the necklace filter's on/off flag and its current model set. Both fields are volatile, so
 * a value written on one thread is seen by the thread that draws.
 */
package com.renvivel.perfectlib.internal;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.Live3DHDRTextureData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DModel;
import com.cyberlink.clgpuimage.GPUImageFilter;

import java.util.List;
import java.util.Map;

/** The filter that draws a necklace on the live camera: its models and whether it shows. */
public final class NecklaceFilter extends GPUImageFilter {
    private volatile boolean enabled;
    private volatile NecklaceObject3dModel models;

    public void SetEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void SetNecklaceModels(List<LiveObject3DModel> models, Map<String, Bitmap> textureMaps,
                                  List<LiveObject3DModel> occluder, Map<String, Live3DHDRTextureData> hdrTextureMap) {
        // Fills a fresh holder with copies of the references and publishes it with one write at
        // the end, so a reader sees either the old set or the whole new one. A null argument
        // throws before the old set is replaced.
        final NecklaceObject3dModel necklace = new NecklaceObject3dModel();
        necklace.necklace_models.addAll(models);
        necklace.necklace_texture_maps.putAll(textureMaps);
        necklace.necklace_occluder.addAll(occluder);
        necklace.necklace_HDR_texture_map.putAll(hdrTextureMap);
        this.models = necklace;
    }

    /**
     * Null until SetNecklaceModels has been called.
     */
    public NecklaceObject3dModel getNecklaceModels() {
        return models;
    }
}
