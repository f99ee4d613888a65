// Stand-in for the GPU renderer's live makeup filter (native GL code that can't run here).
package com.cyberlink.clgpuimage.cosmetic;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.Live3DHDRTextureData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DModel;
import com.cyberlink.clgpuimage.GPUImageFilter;

import java.nio.ByteBuffer;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the GPU renderer's live makeup filter (native GL code that can't run here). It
 * draws nothing; it keeps the features switched on and the values set on it (see
 * {@link GPUImageFilter#getKept}).
 */
public class CLMakeupLiveFilter extends GPUImageFilter {
    private final Set<MakeupLiveFeatures> enabledFeatures = EnumSet.noneOf(MakeupLiveFeatures.class);

    public enum MakeupLiveFeatures {
        BLUSH3D, BLUSH3DV2_LAYER1, BLUSH3DV2_LAYER2, BLUSH3DV2_LAYER3, STICKER, FACE_DISTORTION, TEETH_WHITEN,
        LIPSTICK, LIPLINER, HAIR_DYE, FOUNDATION, FACE_CONTOUR, FACEART_LAYER2, FACEART, EYESHADOW, EYELINER,
        EYELASH, EYECONTACTS, EYEBROW_WARP, EYEBROW, EARRING, CONCEALER, BRONZER
    }

    /** One earring model with its textures. */
    public static final class ModelBundle {
        public List<LiveObject3DModel> models;
        public Map<String, Bitmap> bitmaps;
        public Map<String, Live3DHDRTextureData> hdrTextures;
    }

    public static final class LiveFaceArtTemplate {
        public Bitmap faceart_template;
        public int texture_width;
        public int texture_height;
    }

    public static final class LiveEyebrow3DTemplate {
        public ByteBuffer eyebrow3d_template;
        public int texture_width;
        public int texture_height;
    }

    /** Which side of the comparison view the makeup shows on. */
    public static final class Side {
        public static final int sideA = 0;
        public static final int sideB = 1;

        private Side() {
        }
    }

    /**
     * The renderer's sizes: the camera width, the eye model size, the anchor points of the eye
     * model, the comparison side and the texture scale. The stand-in keeps them as given.
     */
    public CLMakeupLiveFilter(boolean live, int cameraWidth, int modelWidth, int modelHeight, int modelScale,
                              PointF[] anchorPoints, int eyeWidth, int eyeHeight, int browWidth, int browHeight,
                              int side, int scale, boolean mirror) {
        // Unlike the setters, the constructor keeps its arguments under the bare class name with
        // no parameter types, so getKept("CLMakeupLiveFilter") reads them back.
        keep("CLMakeupLiveFilter", live, cameraWidth, modelWidth, modelHeight, modelScale, anchorPoints, eyeWidth,
                eyeHeight, browWidth, browHeight, side, scale, mirror);
    }

    public synchronized void SetFeatureEnablement(MakeupLiveFeatures feature, boolean enabled) {
        if (enabled) {
            enabledFeatures.add(feature);
        } else {
            enabledFeatures.remove(feature);
        }
    }

    public synchronized boolean isFeatureEnabled(MakeupLiveFeatures feature) {
        return enabledFeatures.contains(feature);
    }

    public void SetBlush3DModel(byte[] a0, int a1) {
        keep("SetBlush3DModel(byte[],int)", a0, a1);
    }

    public void SetEyelinerModelIntermediateWithFaceIndex(boolean a0, int[] a1, byte[] a2, byte[] a3, int[] a4, byte[] a5, int a6) {
        keep("SetEyelinerModelIntermediateWithFaceIndex(boolean,int[],byte[],byte[],int[],byte[],int)", a0, a1, a2, a3, a4, a5, a6);
    }

    public void SetEyeshadowIntermediateWithFaceIndex(boolean a0, int[] a1, byte[] a2, byte[] a3, int a4, int a5, int a6, byte[] a7, int a8) {
        keep("SetEyeshadowIntermediateWithFaceIndex(boolean,int[],byte[],byte[],int,int,int,byte[],int)", a0, a1, a2, a3, a4, a5, a6, a7, a8);
    }

    public void SetFaceContourModel(int a0, int a1, int a2, int a3, int a4, int a5, Bitmap a6, int a7, Bitmap a8, Bitmap a9, int a10, int a11, int a12, int a13, Bitmap a14) {
        keep("SetFaceContourModel(int,int,int,int,int,int,Bitmap,int,Bitmap,Bitmap,int,int,int,int,Bitmap)", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14);
    }

    public void TurnOnFeatureWithFaceIndex(MakeupLiveFeatures a0, int a1, boolean a2) {
        keep("TurnOnFeatureWithFaceIndex(MakeupLiveFeatures,int,boolean)", a0, a1, a2);
    }

    public void a(Bitmap a0, int a1, int a2, int a3, int a4) {
        keep("a(Bitmap,int,int,int,int)", a0, a1, a2, a3, a4);
    }

    public void a(boolean a0, byte[] a1, int a2, int a3) {
        keep("a(boolean,byte[],int,int)", a0, a1, a2, a3);
    }

    public void a(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4, int a5, int a6, int a7) {
        keep("a(byte[],byte[],byte[],byte[],int,int,int,int)", a0, a1, a2, a3, a4, a5, a6, a7);
    }

    public void a(float a0, int a1) {
        keep("a(float,int)", a0, a1);
    }

    public void a(float a0, int a1, int a2) {
        keep("a(float,int,int)", a0, a1, a2);
    }

    public void a(int a0, int a1) {
        keep("a(int,int)", a0, a1);
    }

    public void a(int a0, int a1, int a2) {
        keep("a(int,int,int)", a0, a1, a2);
    }

    public void a(int a0, int a1, int a2, int a3) {
        keep("a(int,int,int,int)", a0, a1, a2, a3);
    }

    public void a(int[] a0, int a1, int a2, int a3, int a4) {
        keep("a(int[],int,int,int,int)", a0, a1, a2, a3, a4);
    }

    public void b(float a0, int a1) {
        keep("b(float,int)", a0, a1);
    }

    public void b(float a0, int a1, int a2) {
        keep("b(float,int,int)", a0, a1, a2);
    }

    public void b(int a0, int a1) {
        keep("b(int,int)", a0, a1);
    }

    public void b(int a0, int a1, int a2) {
        keep("b(int,int,int)", a0, a1, a2);
    }

    public void c(int a0, int a1) {
        keep("c(int,int)", a0, a1);
    }

    public void c(int a0, int a1, int a2) {
        keep("c(int,int,int)", a0, a1, a2);
    }

    public void d(int a0, int a1) {
        keep("d(int,int)", a0, a1);
    }

    public void setBronzerData(int a0, int a1, int a2, int a3, int a4, Bitmap a5) {
        keep("setBronzerData(int,int,int,int,int,Bitmap)", a0, a1, a2, a3, a4, a5);
    }

    public void setEyeFilterValue(int a0, int a1) {
        keep("setEyeFilterValue(int,int)", a0, a1);
    }

    public void setEyebrowColor(int a0) {
        keep("setEyebrowColor(int)", a0);
    }

    public void setFoundationAlpha(float a0) {
        keep("setFoundationAlpha(float)", a0);
    }

    public void setFoundationFeatures(int[] a0) {
        keep("setFoundationFeatures(int[])", a0);
    }

    public void setFoundationIntensity(float a0) {
        keep("setFoundationIntensity(float)", a0);
    }

    public void setTeethWhitenAlpha(float a0, int a1) {
        keep("setTeethWhitenAlpha(float,int)", a0, a1);
    }

    public void applyBaseFaceArtTemplate(LiveFaceArtTemplate a0) {
        keep("applyBaseFaceArtTemplate(LiveFaceArtTemplate)", a0);
    }

    public void applyEyebrowTemplate(LiveEyebrow3DTemplate a0) {
        keep("applyEyebrowTemplate(LiveEyebrow3DTemplate)", a0);
    }

    public void applyFaceArtTemplate(LiveFaceArtTemplate a0) {
        keep("applyFaceArtTemplate(LiveFaceArtTemplate)", a0);
    }

    public void loadModelRenderData(List<ModelBundle> a0) {
        keep("loadModelRenderData(List<ModelBundle>)", a0);
    }

    public void setEyebrow3DTemplate(LiveEyebrow3DTemplate a0) {
        keep("setEyebrow3DTemplate(LiveEyebrow3DTemplate)", a0);
    }

    public void setHdrTexture(Bitmap a0, Live3DHDRTextureData a1) {
        keep("setHdrTexture(Bitmap,Live3DHDRTextureData)", a0, a1);
    }

    public void setShimmerColor(int a0) {
        keep("setShimmerColor(int)", a0);
    }

    public void setShimmerIntensity(int a0) {
        keep("setShimmerIntensity(int)", a0);
    }

    public void setEyewearModels(List<LiveObject3DModel> a0, Map<String, Bitmap> a1, List<LiveObject3DModel> a2, float[] a3, float[] a4, int a5, Map<String, Live3DHDRTextureData> a6) {
        keep("setEyewearModels(List<LiveObject3DModel>,Map<String,Bitmap>,List<LiveObject3DModel>,float[],float[],int,Map<String,Live3DHDRTextureData>)", a0, a1, a2, a3, a4, a5, a6);
    }

    public void updateLive3DModels(List<String> a0, List<LiveObject3DModel> a1, List<float[]> a2) {
        keep("updateLive3DModels(List<String>,List<LiveObject3DModel>,List<float[]>)", a0, a1, a2);
    }

    public void initMaskTemplates() {
        keep("initMaskTemplates()");
    }

    public void setFaceDistortionBuffer(byte[] a0, int a1) {
        keep("setFaceDistortionBuffer(byte[],int)", a0, a1);
    }

    public void setFaceFlags(boolean[] a0) {
        keep("setFaceFlags(boolean[])", a0);
    }

    public void setMirrorEnabled(boolean a0) {
        keep("setMirrorEnabled(boolean)", a0);
    }

    public void uploadMultiFrame(ByteBuffer a0, int a1, int a2, int a3, int a4) {
        keep("uploadMultiFrame(ByteBuffer,int,int,int,int)", a0, a1, a2, a3, a4);
    }

    public void uploadSingleFrame(ByteBuffer a0, int a1, int a2, int a3) {
        keep("uploadSingleFrame(ByteBuffer,int,int,int)", a0, a1, a2, a3);
    }
}
