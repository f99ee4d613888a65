package com.renvivel.perfectlib.internal;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.Live3DHDRTextureData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A necklace's 3D models, their textures and the occluder that hides the part behind the neck. */
public final class NecklaceObject3dModel {
    public final List<LiveObject3DModel> necklace_models = new ArrayList<>();
    public final Map<String, Bitmap> necklace_texture_maps = new HashMap<>();
    public final List<LiveObject3DModel> necklace_occluder = new ArrayList<>();
    public final Map<String, Live3DHDRTextureData> necklace_HDR_texture_map = new HashMap<>();
}
