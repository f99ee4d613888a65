/*
 * Builds the live makeup filter for a given camera frame size and picks an integer scale factor
 * for it. A fixed per-model scale wins when the device matches; otherwise installed memory picks 4
 * or 2, and the GL maximum texture size can lower that to a power of two. Any other case keeps 1.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.PointF;
import android.os.Build;
import android.util.Pair;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.opengl.GLInfo;
import com.renvivel.common.utility.CapacityUnit;
import com.renvivel.perfectlib.ymk.utility.DeviceInfoUtils;

public final class GPUImageFilterBuilder
{

    private GPUImageFilterBuilder()
    {

    }

    public static CLMakeupLiveFilter createFilter(
            final int cameraWidth,
            final int cameraHeight) {
        final PointF[] ANCHOR_POINTS = EyeModel.anchorPoints;
        int side = CLMakeupLiveFilter.Side.sideA;

        int scale = 1;
        final int test = ModelQuirkCheck.matchLevel;
        // A positive quirk level skips the memory checks. matchLevel is computed once, when the
        // nested class is first loaded.
        if (test > 0) {
            scale = test;
        } else {
            final Integer installedRam = DeviceInfoUtils.getTotalMemoryInKbs();
            // A null memory reading fails both conditions, so scale stays at 1.
            if (installedRam != null && installedRam > CapacityUnit.GBS.toKBs(4L)) {
                scale = 4;
                scale = capByTextureSize(scale, cameraHeight);
            } else if (GLInfo.MAX_TEXTURE_SIZE > 4096 && installedRam != null && installedRam > CapacityUnit.GBS.toKBs(3L)) {
                scale = 2;
                scale = capByTextureSize(scale, cameraHeight);
            }
        }

        return new CLMakeupLiveFilter(true, cameraWidth, 900, 600, 2,
                ANCHOR_POINTS, 200, 200, 300, 300, side, scale, true);
    }

    /**
     * Lowers scale when cameraSize times scale would exceed the max texture size, rounding down to
     * a power of two. For example, a max of 8192 and a height of 2160 give 8192/2160 = 3, which is
     * below 4, so 2 is returned. A non-positive size leaves scale unchanged, and a size above the
     * texture limit yields 0.
     */
    private static int capByTextureSize(final int scale, final int cameraSize) {
        if (cameraSize > 0) {
            final int maxScale = GLInfo.MAX_TEXTURE_SIZE / cameraSize;
            if (maxScale < scale) {
                return Integer.highestOneBit(maxScale);
            }
        }
        return scale;
    }

    // Device models that use a fixed scale instead of the memory-based one.
    static final class ModelQuirkCheck {

        private static final Pair<String, String>[] knownModels = new Pair[] {
                Pair.create("Google", "Pixel 6a"),
        };

        static final int matchLevel = match();

        /**
         * Returns 2 when the running device's manufacturer and model both equal the listed pair,
         * otherwise 0.
         */
        private static int match() {
            for (int i = 0; i <= 0; ++i) {
                final Pair<String, String> model = knownModels[i];
                if (Build.MANUFACTURER.equals(model.first) && Build.MODEL.equals(model.second)) {
                    return 2;
                }
            }
            return 0;
        }
    }

}
