// Stand-in for the GPU renderer's 3D model data holders (native GL code, see GPUImageFilter).
package com.cyberlink.clgpuimage;

/** Stand-in for the GPU renderer's 3D model data holders (native GL code, see GPUImageFilter). */
public class CLShare3DRelatedClasses {
    public static class LiveObject3DMaterialData {
        public String texture_image = "";
    }

    public static class LiveObject3DModel {
        public LiveObject3DMaterialData ambient_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData diffuse_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData specular_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData normal_map_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData environment_data = new LiveObject3DMaterialData();
        public LiveObject3DMaterialData orm_data = new LiveObject3DMaterialData();
    }

    public static class Live3DHDRTextureData {
    }
}
