package com.renvivel.perfectlib;

import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.internal.NecklaceObject3dModel;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;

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

    /** The necklace models of the model file; the occluder directory is where its resources lie. */
    public Object loadObject(String obbPath, String occluderDirectory) {
        final NecklaceObject3dModel model = new NecklaceObject3dModel();
        venus.LoadObject3DModel(obbPath, model.necklace_models, false, new MutableInteger());
        return model;
    }
}
