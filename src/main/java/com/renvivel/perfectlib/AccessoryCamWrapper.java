package com.renvivel.perfectlib;

import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceObject3dModel;
import com.renvivel.perfectlib.makeupcam.camera.ApplyEffectCtrl;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;

import java.io.File;

/** The accessory side of the live camera: loads necklace models through the engine. */
public final class AccessoryCamWrapper {
    private final BaseVenus venus;
    private final int necklaceVersion;

    public AccessoryCamWrapper(BaseVenus venus, int necklaceVersion) {
        this.venus = venus;
        this.necklaceVersion = necklaceVersion;
    }

    public int getNecklaceVersion() {
        return necklaceVersion;
    }

    /**
     * The necklace models of the model file, with their texture and HDR maps from the model's
     * folder (as the earrings load theirs); the occluder directory is where its resources lie.
     */
    public Object loadObject(String obbPath, String occluderDirectory) {
        final NecklaceObject3dModel model = new NecklaceObject3dModel();
        venus.LoadObject3DModel(obbPath, model.necklace_models, false, new MutableInteger());
        final String modelFolder = new File(obbPath).getParent();
        ApplyEffectCtrl.Object3dLoader.loadTextureBitmaps(modelFolder, model.necklace_models, model.necklace_texture_maps);
        ApplyEffectCtrl.Object3dLoader.loadHdrTextures(venus, modelFolder, model.necklace_models, model.necklace_HDR_texture_map);
        return model;
    }
}
