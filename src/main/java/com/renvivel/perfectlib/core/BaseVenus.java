/*
 * Passes a native library path to the CUIMakeupLive constructor and wraps several of its native
 * calls. Those overrides either return true or throw, so callers never see a false result:
 * IllegalArgumentException for the texture, contour and preprocess calls, and RuntimeException for
 * the occlusion and model-path calls. It also clamps the requested maximum face count. It hands
 * out decoder slot indices from a 14-bit lock-free bitmask that any thread can use through
 * getDecoderIndex and returnDecoderIndex. The public flags carry no logic here.
 */
package com.renvivel.perfectlib.core;

import com.renvivel.common.PfCommonsJni;
import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.jniproxy.CUIMakeupLive;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/** @hide */
public class BaseVenus extends CUIMakeupLive {

    /**
     * Bit i set means decoder index i is claimed. It is changed only by compareAndSet in
     * getDecoderIndex and returnDecoderIndex, so concurrent callers never claim the same index.
     */
    private final AtomicInteger decoderBits = new AtomicInteger(0);
    public boolean isSkinsmoothLVEnabled = false;
    public boolean isLookComparisonLVEnabled = false;
    public boolean enableComparison = false;
    public boolean enableLightingCheck = false;
    public int lightingDetectThreshold = 0;

    /**
     * The path is IO.makeDirPrefix applied to the native library directory, followed directly by
     * "libvenus.so".
     */
    public BaseVenus() {
        super(IO.makeDirPrefix(PfCommonsJni.getNativeLibraryPath()) + "libvenus.so");
    }

    @Override
    public boolean InitializeEyebrowTexture(Object eyebrowHandle, Object bitmapHandle, int textureWidth, int textureHeight, Object texturePtr) {
        String errorMsg = "InitializeEyebrowTexture failed.";
        // A false result from the native call becomes an exception, so reaching the return below
        // means success.
        if (!super.InitializeEyebrowTexture(eyebrowHandle, bitmapHandle, textureWidth, textureHeight, texturePtr)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return true;
    }

    @Override
    public boolean InitializeFaceContour(Object faceStrokeHandle, Object cameraParamHandle, Object sphericalDepthBuffer, Object points, Object depthNormalBuffer, int width, int height, int pitch, int channel) {
        String errorMsg = "InitializeFaceContour failed.";
        if (!super.InitializeFaceContour(faceStrokeHandle, cameraParamHandle, sphericalDepthBuffer, points, depthNormalBuffer, width, height, pitch, channel)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return true;
    }

    @Override
    public final boolean PreprocessEyeContactModel(int[] intermediateModel, byte[] staticModel, Object[] colorableLayers, int[] colors, int layerCount, int width, int height, int twidth, int theight, int captureOrientation) {
        // The null checks run in argument order before the native call, so the exception names the
        // first missing array. Only these four arguments are checked here, and colorableLayers is
        // checked against layerCount.
        String errorMsg = "PreprocessEyeContactModel failed.";
        // avoid passing NULL or incorrect array length to native lib.
        if (!super.PreprocessEyeContactModel(
                Objects.requireNonNull(intermediateModel, "intermediate_model == null"),
                Objects.requireNonNull(staticModel, "static_model == null"),
                ArgsChecker.requireAllElementsNonNull(colorableLayers, "colorable_layers", layerCount),
                Objects.requireNonNull(colors, "colors == null"),
                layerCount,
                width,
                height,
                twidth,
                theight,
                captureOrientation)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return true;
    }

    @Override
    public final boolean PreprocessEyelashModel(byte[] staticModel, Object[] colorableLayers, int layerCount, int width, int height, int orientation) {
        String errorMsg = "PreprocessEyelashModel failed.";
        // Unlike PreprocessEyeContactModel, the arrays are passed straight to the superclass with
        // no null or length checks in this method.
        if (!super.PreprocessEyelashModel(staticModel, colorableLayers, layerCount, width, height, orientation)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return true;
    }

    @Override
    public final boolean PreprocessEyelinerModel(int[] output_static_model, Object[] color_layer, int[] colors,
                                                 int[] strength_table, int color_layer_number,
                                                 int width, int height, int[] position, byte[] roll_rotation_3x3,
                                                 byte[] output_roll_face_mask, int[] output_roll_color_layer_buffer_info,
                                                 int[] output_roll_color_layer, int[] output_couple_result, byte[] output_couple_mask) {

        String errorMsg = "PreprocessEyelinerModel failed.";
        if (!super.PreprocessEyelinerModel(output_static_model
                , color_layer
                , colors
                , strength_table
                , color_layer_number
                , width
                , height
                , position
                , roll_rotation_3x3
                , output_roll_face_mask
                , output_roll_color_layer_buffer_info
                , output_roll_color_layer
                , output_couple_result
                , output_couple_mask)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return true;
    }

    @Override
    public final boolean PreprocessEyeshadowModel(int[] intermediateResult, Object[] colorLayer, int[] colors, int[] strengthTable, int count, int width, int height, int roll, int orientation, int[] position, int numPoints, byte[] outCoupleResult, byte[] groundTruth, int[] outRotationFaceMatrix, byte[] outFaceMask) {
        String errorMsg = "PreprocessEyeshadowModel failed.";
        if (!super.PreprocessEyeshadowModel(intermediateResult, colorLayer, colors, strengthTable, count, width, height, roll, orientation, position, numPoints, outCoupleResult, groundTruth, outRotationFaceMatrix, outFaceMask)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return true;
    }

    @Override
    public final boolean SetFaceRegionOccludeLV(boolean isEnabled) {
        // This throws RuntimeException rather than IllegalArgumentException, so a caller catching
        // only IllegalArgumentException will not catch this failure.
        if (!super.SetFaceRegionOccludeLV(isEnabled)) {
            throw new RuntimeException("SetFaceRegionOccludeLV failed.");
        }
        return true;
    }

    @Override
    public final boolean SetInternalModelPaths(String modelPath, String modelPathPoint, String modelSymmetry, String modelPathAge) {
        // The message lists all four paths so a log shows which set was rejected.
        if (!super.SetInternalModelPaths(modelPath, modelPathPoint, modelSymmetry, modelPathAge)) {
            throw new RuntimeException(
                    "SetInternalModelPaths failed." +
                            " detect=" + modelPath +
                            ", align=" + modelPathPoint +
                            ", eye=" + modelSymmetry +
                            ", mouth=" + modelPathAge);
        }
        return true;
    }

    @Override
    public final boolean SetInternalModelPathsLV(String detect, String align, String eye, String region) {
        // The message prefix is the same as in SetInternalModelPaths, so the final label ("region"
        // here, "mouth" there) tells the two failures apart in logs.
        if (!super.SetInternalModelPathsLV(detect, align, eye, region)) {
            throw new RuntimeException(
                    "SetInternalModelPaths failed." +
                            " detect=" + detect +
                            ", align=" + align +
                            ", eye=" + eye +
                            ", region=" + region);
        }
        return true;
    }

    @Override
    public boolean SetMaxDetectedFaceNumber(int fn) {
        // Values from 0 to 3 pass through unchanged, and anything else becomes 1. For example,
        // fn=5 gives 1, fn=-1 gives 1 and fn=0 gives 0.
        return super.SetMaxDetectedFaceNumber(fn < 0 || fn >= 4 ? 1 : fn);
    }

    /**
     * Returns a value from 0 to 13 that the caller must later give back through
     * returnDecoderIndex. If all 14 slots stay claimed, this call busy-waits without blocking
     * until one is returned.
     */
    public int getDecoderIndex () {
        int old, index;
        // Spins until one of the 14 slots is free, then claims its bit.
        do {
            old = decoderBits.get();
            // This finds the lowest clear bit. For example, old=0b0111 makes ~old end in ...1000,
            // so index=3 and the CAS stores 0b1111. When old is -1, ~old is 0 and the result is
            // 32, which the loop also treats as full. A failed CAS means another thread changed
            // the bits, so the loop retries with a fresh read.
            index = Integer.numberOfTrailingZeros(~old);
        } while (index >= 14 || !decoderBits.compareAndSet(old, old | (1 << index)));
        return index;
    }

    /**
     * Clears the bit for index. The CAS loop keeps concurrent claims and returns from overwriting
     * each other. Returning an index that is not claimed leaves the mask unchanged.
     */
    public void returnDecoderIndex (int index) {
        int old;
        do {
            old = decoderBits.get();
        } while (!decoderBits.compareAndSet(old, old & ~(1 << index)));
    }

}
