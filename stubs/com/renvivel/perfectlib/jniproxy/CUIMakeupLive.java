// Stand-in for the native makeup engine (the real one is a native library reached through JNI,
// which can't load here).
package com.renvivel.perfectlib.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.MutableFloat;

import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.Live3DHDRTextureData;
import com.cyberlink.clgpuimage.CLShare3DRelatedClasses.LiveObject3DModel;
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveLipStickFilter;
import com.renvivel.perfectlib.makeupcam.camera.EarringAnchor;
import com.renvivel.perfectlib.makeupcam.camera.EarringChainSettings;
import com.renvivel.perfectlib.makeupcam.camera.EarringConvexColliders;
import com.renvivel.perfectlib.makeupcam.camera.EarringJointSettings;
import com.renvivel.perfectlib.makeupcam.camera.EarringObjectSettings;
import com.renvivel.perfectlib.makeupcam.camera.FaceArtMaskData;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native makeup engine (the real one is a native library reached through JNI,
 * which can't load here). It computes nothing: each call keeps its arguments under its own
 * signature, so what the SDK set on the engine can be read back with {@link #getKept}, and it
 * answers that the call succeeded.
 */
public class CUIMakeupLive {
    private final Map<String, Object[]> kept = new ConcurrentHashMap<>();
    private final String libraryPath;
    private final Map<Integer, Bitmap> decoding = new ConcurrentHashMap<>();

    public CUIMakeupLive(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    protected final void keep(String call, Object... values) {
        kept.put(call, values);
    }

    /** The arguments of the last call of the method (its name and parameter types), or null. */
    public final Object[] getKept(String call) {
        return kept.get(call);
    }

    public boolean InitializeEyebrowTexture(Object eyebrowHandle, Object bitmapHandle, int textureWidth, int textureHeight, Object texturePtr) {
        keep("InitializeEyebrowTexture(Object,Object,int,int,Object)", eyebrowHandle, bitmapHandle, textureWidth, textureHeight, texturePtr);
        return true;
    }

    public boolean InitializeFaceContour(Object faceStrokeHandle, Object cameraParamHandle, Object sphericalDepthBuffer, Object points, Object depthNormalBuffer, int width, int height, int pitch, int channel) {
        keep("InitializeFaceContour(Object,Object,Object,Object,Object,int,int,int,int)", faceStrokeHandle, cameraParamHandle, sphericalDepthBuffer, points, depthNormalBuffer, width, height, pitch, channel);
        return true;
    }

    public boolean PreprocessEyeContactModel(int[] intermediateModel, byte[] staticModel, Object[] colorableLayers, int[] colors, int layerCount, int width, int height, int twidth, int theight, int captureOrientation) {
        keep("PreprocessEyeContactModel(int[],byte[],Object[],int[],int,int,int,int,int,int)", intermediateModel, staticModel, colorableLayers, colors, layerCount, width, height, twidth, theight, captureOrientation);
        return true;
    }

    public boolean PreprocessEyelashModel(byte[] staticModel, Object[] colorableLayers, int layerCount, int width, int height, int orientation) {
        keep("PreprocessEyelashModel(byte[],Object[],int,int,int,int)", staticModel, colorableLayers, layerCount, width, height, orientation);
        return true;
    }

    public boolean PreprocessEyelinerModel(int[] staticModel, Object[] colorLayer, int[] colors, int[] strengthTable, int colorLayerNumber, int width, int height, int[] position, byte[] rollRotation, byte[] rollFaceMask, int[] rollColorLayerBufferInfo, int[] rollColorLayer, int[] coupleResult, byte[] coupleMask) {
        keep("PreprocessEyelinerModel(int[],Object[],int[],int[],int,int,int,int[],byte[],byte[],int[],int[],int[],byte[])", staticModel, colorLayer, colors, strengthTable, colorLayerNumber, width, height, position, rollRotation, rollFaceMask, rollColorLayerBufferInfo, rollColorLayer, coupleResult, coupleMask);
        return true;
    }

    public boolean PreprocessEyeshadowModel(int[] intermediateResult, Object[] colorLayer, int[] colors, int[] strengthTable, int count, int width, int height, int roll, int orientation, int[] position, int numPoints, byte[] outCoupleResult, byte[] groundTruth, int[] outRotationFaceMatrix, byte[] outFaceMask) {
        keep("PreprocessEyeshadowModel(int[],Object[],int[],int[],int,int,int,int,int,int[],int,byte[],byte[],int[],byte[])", intermediateResult, colorLayer, colors, strengthTable, count, width, height, roll, orientation, position, numPoints, outCoupleResult, groundTruth, outRotationFaceMatrix, outFaceMask);
        return true;
    }

    public boolean SetFaceRegionOccludeLV(boolean isEnabled) {
        keep("SetFaceRegionOccludeLV(boolean)", isEnabled);
        return true;
    }

    public boolean SetInternalModelPaths(String modelPath, String modelPathPoint, String modelSymmetry, String modelPathAge) {
        keep("SetInternalModelPaths(String,String,String,String)", modelPath, modelPathPoint, modelSymmetry, modelPathAge);
        return true;
    }

    public boolean SetInternalModelPathsLV(String detect, String align, String eye, String region) {
        keep("SetInternalModelPathsLV(String,String,String,String)", detect, align, eye, region);
        return true;
    }

    public boolean SetMaxDetectedFaceNumber(int faceNumber) {
        keep("SetMaxDetectedFaceNumber(int)", faceNumber);
        return true;
    }

    public boolean InitializeBlushTexture(int a0, int a1, byte[] a2, byte[] a3, byte[] a4) {
        keep("InitializeBlushTexture(int,int,byte[],byte[],byte[])", a0, a1, a2, a3, a4);
        return true;
    }

    public boolean InitializeFaceArtTexture(FaceArtMaskData[] a0, FaceArtMaskData a1) {
        keep("InitializeFaceArtTexture(FaceArtMaskData[],FaceArtMaskData)", a0, a1);
        return true;
    }

    public boolean PreprocessLipShapeForOmbre(byte[] a0, byte[] a1, int a2, int a3, int a4, int a5, boolean a6, int a7, int a8) {
        keep("PreprocessLipShapeForOmbre(byte[],byte[],int,int,int,int,boolean,int,int)", a0, a1, a2, a3, a4, a5, a6, a7, a8);
        return true;
    }

    public boolean SetLipliner(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
        keep("SetLipliner(int,int,int,int,int,int,int,int,int)", a0, a1, a2, a3, a4, a5, a6, a7, a8);
        return true;
    }


    public boolean SetClassicLipstick(CLMakeupLiveLipStickFilter.BlendMode a0, int a1, int a2, CLMakeupLiveLipStickFilter.LipStickProfile[] a3, boolean a4, int a5, int a6, UIShimmer a7, int a8, int a9, int a10, int a11, int a12) {
        keep("SetClassicLipstick(BlendMode,int,int,LipStickProfile[],boolean,int,int,UIShimmer,int,int,int,int,int)", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12);
        return true;
    }

    public boolean SetLipstickProfileV2(int a0, CLMakeupLiveLipStickFilter.LipStickProfile[] a1, boolean a2, int a3, int a4, int a5) {
        keep("SetLipstickProfileV2(int,LipStickProfile[],boolean,int,int,int)", a0, a1, a2, a3, a4, a5);
        return true;
    }

    public boolean LoadEarringModel(String a0, String a1, ArrayList<LiveObject3DModel> a2, ArrayList<EarringObjectSettings> a3, EarringAnchor a4, EarringAnchor a5, MutableInteger a6, MutableInteger a7, MutableInteger a8, MutableFloat a9, ArrayList<EarringChainSettings> a10, ArrayList<EarringJointSettings> a11, MutableFloat a12, MutableFloat a13, ArrayList<EarringConvexColliders> a14, float[] a15) {
        keep("LoadEarringModel(String,String,ArrayList,ArrayList,EarringAnchor,EarringAnchor,MutableInteger,MutableInteger,MutableInteger,MutableFloat,ArrayList,ArrayList,MutableFloat,MutableFloat,ArrayList,float[])", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15);
        return true;
    }

    public boolean LoadObject3DHDR(String a0, Live3DHDRTextureData a1) {
        keep("LoadObject3DHDR(String,Live3DHDRTextureData)", a0, a1);
        return true;
    }

    public boolean LoadObject3DModel(String a0, List<LiveObject3DModel> a1, boolean a2, MutableInteger a3) {
        keep("LoadObject3DModel(String,List,boolean,MutableInteger)", a0, a1, a2, a3);
        return true;
    }

    public boolean SetHairDyeParameter(int[] a0, int[] a1, int[] a2, int[] a3, int[] a4, int a5, int a6, float a7, float a8) {
        keep("SetHairDyeParameter(int[],int[],int[],int[],int[],int,int,float,float)", a0, a1, a2, a3, a4, a5, a6, a7, a8);
        return true;
    }

    /**
     * The engine decodes sticker animations; the stand-in decodes the file as one still frame,
     * which every GetNextImage hands out again.
     */
    public boolean AsyncDecode(int index, String path, boolean once, MutableInteger width, MutableInteger height) {
        final Bitmap frame = BitmapFactory.decodeFile(path);
        if (frame == null) {
            return false;
        }
        decoding.put(index, frame.copy(Bitmap.Config.ARGB_8888, false));
        width.value = frame.getWidth();
        height.value = frame.getHeight();
        return true;
    }

    public boolean GetNextImage(int index, ByteBuffer buffer, int width, int height, MutableInteger period,
                                MutableInteger nextIndex, MutableInteger frameIndex) {
        final Bitmap frame = decoding.get(index);
        if (frame == null || buffer.capacity() < frame.getByteCount()) {
            return false;
        }
        buffer.rewind();
        frame.copyPixelsToBuffer(buffer);
        period.value = 0;
        nextIndex.value = -1;
        frameIndex.value = 0;
        return true;
    }

    public void ResetDecoder(int index) {
        keep("ResetDecoder(int)", index);
    }

    public void StopDecode(int index) {
        decoding.remove(index);
    }

    public boolean GetFaceDistortionIntermediateSize(MutableInteger a0) {
        keep("GetFaceDistortionIntermediateSize(MutableInteger)", a0);
        return true;
    }

    /** The engine tracks at most three faces. */
    public static int GetMaxDetectedFaceCount() {
        return 3;
    }

    public boolean SetEventInfo(int a0, int a1) {
        keep("SetEventInfo(int,int)", a0, a1);
        return true;
    }

    public boolean SetFaceDistortionModel(ByteBuffer a0, byte[] a1, int a2) {
        keep("SetFaceDistortionModel(ByteBuffer,byte[],int)", a0, a1, a2);
        return true;
    }

    public boolean SetStickerInfo(int[][] a0, int[][] a1, PointF[][] a2, float[][] a3, float[][] a4, PointF[][][] a5, int[][] a6, int[][] a7, int[] a8, int[] a9, int[] a10, int[] a11, int[] a12, int[] a13, int[] a14, int a15) {
        keep("SetStickerInfo(int[][],int[][],PointF[][],float[][],float[][],PointF[][][],int[][],int[][],int[],int[],int[],int[],int[],int[],int[],int)", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15);
        return true;
    }
}
