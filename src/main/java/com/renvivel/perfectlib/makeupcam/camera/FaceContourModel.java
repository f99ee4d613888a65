/*
 * Static helpers that turn a face contour Setting into the values and image data used for
 * rendering. The palette getters read the MakeupColor at the setting's palette color index and
 * fall back to a default when the setting is null or the index is outside the color list. The
 * image path runs through getFaceContourModelImage, which loads the selected mask as an ALPHA_8
 * bitmap. getFaceContourProfile then copies that bitmap's pixels, together with the anchor from
 * getFaceContourRoi, into a FaceContourProfile.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public final class FaceContourModel {
    private FaceContourModel() {
    }//do not instance

    /**
     * Get color of the selected palette color
     *
     * @param basic Setting for a FaceContour
     * @return return color in integer, 0 if none
     */
    public static int getColor(FaceContourPayload.Setting basic) {
        if (null == basic) {
            return 0;
        }

        final int color;
        final int paletteColorIndex = basic.getPaletteColorIndex();
        // The index is checked against the list size, so an unset negative or stale index returns
        // 0 instead of throwing.
        if (paletteColorIndex >= 0 && paletteColorIndex < basic.getMakeupColors().size()) {
            color = basic.getMakeupColors().get(paletteColorIndex).getColor();
        } else {
            return 0;
        }

        return color;
    }

    /**
     * Tries the one-byte path of EyeModel.getByteArray first; anything it throws is swallowed and
     * the bitmap is read again here, keeping the red channel of each pixel. Either way the result
     * has one byte per pixel in row-major order.
     */
    public static byte[] getBitmapBytes(Bitmap bitmap) {
        Objects.requireNonNull(bitmap, "bitmap is null!!!");
        try {
            return EyeModel.getByteArray(bitmap);
        } catch (Throwable ignored) {
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int rowBytes = bitmap.getRowBytes();

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 && rowBytes / width != 4) {
            throw new IllegalArgumentException("Unsupported bitmap!!! config=" + bitmap.getConfig() + ", stride=" + rowBytes + ", width=" + width);
        }

        // Filled with put in row-major order, so exactly width * height bytes are written and
        // array() returns the whole backing array.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(width * height);

        // keep the red channel of each pixel as a single byte
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byteBuffer.put((byte) Color.red(bitmap.getPixel(x, y)));
            }
        }

        final byte[] byteArray = byteBuffer.array();

        return byteArray;
    }

    /**
     * Get intensity of the selected palette color
     *
     * @param basic Setting for a FaceContour
     * @return return intensity, 0 if none
     */
    public static int getIntensity(FaceContourPayload.Setting basic) {
        if (null == basic) {
            return 0;
        }
        final int intensity;
        final int paletteColorIndex = basic.getPaletteColorIndex();
        if (paletteColorIndex >= 0 && paletteColorIndex < basic.getMakeupColors().size()) {
            intensity = basic.getMakeupColors().get(paletteColorIndex).getIntensity();
        } else {

            return 0;
        }

        return intensity;
    }

    /**
     * Get glow intensity of the selected palette color
     *
     * @param basic Setting for a FaceContour
     * @return return intensity, not less than 0
     */
    public static int getGlowIntensity(FaceContourPayload.Setting basic) {
        if (null == basic) {
            return 0;
        }
        final int intensity;
        final int paletteColorIndex = basic.getPaletteColorIndex();
        if (paletteColorIndex >= 0 && paletteColorIndex < basic.getMakeupColors().size()) {
            // Same index guard as getColor; out-of-range indexes yield 0.
            intensity = basic.getMakeupColors().get(paletteColorIndex).getGlowIntensity();
        } else {

            return 0;
        }

        // Negative stored values are clamped to 0.
        return Math.max(intensity, 0);
    }

    /**
     * Get shimmer intensity of the selected palette color
     *
     * @param basic Setting for a FaceContour
     * @return return intensity, not less than 0
     */
    public static int getShimmerIntensity(FaceContourPayload.Setting basic) {
        if (null == basic) {
            return 0;
        }
        final int intensity;
        final int paletteColorIndex = basic.getPaletteColorIndex();
        if (paletteColorIndex >= 0 && paletteColorIndex < basic.getMakeupColors().size()) {
            intensity = basic.getMakeupColors().get(paletteColorIndex).getShimmerIntensity();
        } else {

            return 0;
        }

        return Math.max(intensity, 0);
    }

    /**
     * Get shimmer granularity of the selected palette color
     *
     * @param basic Setting for a FaceContour
     * @return return granularity, 50 for default
     */
    public static int getShimmerGranularity(FaceContourPayload.Setting basic) {
        if (null == basic) {
            return 50;
        }
        final int granularity;
        final int paletteColorIndex = basic.getPaletteColorIndex();
        if (paletteColorIndex >= 0 && paletteColorIndex < basic.getMakeupColors().size()) {
            granularity = basic.getMakeupColors().get(paletteColorIndex).getShimmerGranularity();
        } else {

            return 50;
        }

        // A negative stored value counts as unset and maps to the default 50, as a null setting or
        // bad index does.
        return granularity >= 0 ? granularity : 50;
    }

    /**
     * Get shimmer density of the selected palette color
     *
     * @param basic Setting for a FaceContour
     * @return return density, 50 for default
     */
    public static int getShimmerDensity(FaceContourPayload.Setting basic) {
        if (null == basic) {
            return 50;
        }
        final int density;
        final int paletteColorIndex = basic.getPaletteColorIndex();
        if (paletteColorIndex >= 0 && paletteColorIndex < basic.getMakeupColors().size()) {
            density = basic.getMakeupColors().get(paletteColorIndex).getShimmerDensity();
        } else {

            return 50;
        }

        return density >= 0 ? density : 50;
    }

    /**
     * Returns null if the setting, its pattern id or its mask index is missing, or if the selected
     * mask has no source. A bitmap that decodes as ALPHA_8 is returned directly. Otherwise its red
     * channel becomes the alpha of a new ALPHA_8 bitmap of the same size.
     */
    public static Bitmap getFaceContourModelImage(LiveSettingCtrl liveSettingCtrl, FaceContourPayload.Setting setting) {
        if (null == setting || TextUtils.isEmpty(setting.getPatternId()) || setting.getPatternMaskIndex() < 0) {
            return null;
        }

        final int maskIndex = setting.getPatternMaskIndex();

        final String patternId = setting.getPatternId();
        final List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(patternId);
        final String src = MoreCollections.isEmpty(masks) ? null : masks.get(maskIndex).getSrc();

        if (TextUtils.isEmpty(src)) {
            return null;
        }

        Bitmap bitmap = BitmapUtils.getBitmap(PfCommons.getApplicationContext(), src, BitmapUtils.alpha8Opt);

        // requireNonNull turns a failed decode into a NullPointerException here.
        if (Objects.requireNonNull(bitmap).getConfig() == Bitmap.Config.ALPHA_8) {
            return bitmap;
        }

        // The pixel bytes are read before the source is recycled below, since a recycled bitmap's
        // pixels can no longer be accessed.
        final byte[] modelBytes = getBitmapBytes(bitmap);

        final Bitmap modelBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);

        bitmap.recycle();

        modelBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(modelBytes));

        return modelBitmap;
    }

    /**
     * Returns null if either argument is null. The profile gets the image's raw pixel bytes
     * including any row padding. m_stride is set to rowBytes so row y starts at y * m_stride, and
     * the ROI start is copied from roi.
     */
    public static FaceContourProfile getFaceContourProfile(Bitmap faceContourModelImage, Point roi) {
        if (null == faceContourModelImage || null == roi) {
            return null;
        }
        final FaceContourProfile model = FaceContourProfile.newProfile();

        model.m_height = faceContourModelImage.getHeight();
        model.m_width = faceContourModelImage.getWidth();

        model.m_stride = faceContourModelImage.getRowBytes();
        final ByteBuffer byteBuffer = ByteBuffer.allocate(faceContourModelImage.getRowBytes() * faceContourModelImage.getHeight());
        faceContourModelImage.copyPixelsToBuffer(byteBuffer);
        model.m_data = byteBuffer.array();

        model.m_roi_start.x = roi.x;
        model.m_roi_start.y = roi.y;

        return model;
    }

    /**
     * Returns a (0, 0) Point when the setting, pattern id or mask index is missing or the pattern
     * has no masks; otherwise returns the selected mask's left-top anchor.
     */
    public static Point getFaceContourRoi(LiveSettingCtrl liveSettingCtrl, FaceContourPayload.Setting faceContourSetting) {
        if (null == faceContourSetting || TextUtils.isEmpty(faceContourSetting.getPatternId()) || faceContourSetting.getPatternMaskIndex() < 0) {
            return new Point();
        }

        final List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(faceContourSetting.getPatternId());
        if (MoreCollections.isEmpty(masks)) {
            return new Point();
        }

        final YMKPrimitiveData.Mask mask = masks.get(faceContourSetting.getPatternMaskIndex());

        return mask.getAnchorLeftTop();
    }

}
