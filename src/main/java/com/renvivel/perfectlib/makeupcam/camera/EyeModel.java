/*
 * Builds the one-byte-per-pixel eye mask images for a makeup pattern, each WIDTH x HEIGHT. The
 * constructor picks one of two loaders by beauty mode. Both loaders fetch the pattern's masks from
 * LiveSettingCtrl, decode each through getMaskBitmap at half resolution and fit it to the model
 * size. They then extract its alpha and flatten it with getByteArray into eye_model_images. Slots
 * left empty are filled with zeroed buffers and a CorruptMasksException is logged, not thrown, so
 * construction finishes with no null entries.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Bitmaps;
import com.renvivel.common.utility.ImageUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.makeupcam.utility.BitmapUtils;
import com.renvivel.perfectlib.ymk.model.BeautyMode;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class EyeModel {
    /**
     * One flattened alpha mask per slot, WIDTH bytes per row with no padding. When masks are
     * loaded by position, slot 0 holds the upper or unpositioned mask and slot 1 the lower one.
     */
    public byte[][] eye_model_images;
    /**
     * Shared decode options that ask for one-byte alpha pixels.
     */
    static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public static final int WIDTH = 450;
    public static final int HEIGHT = 300;
    /**
     * Four reference points in the WIDTH x HEIGHT model's pixel space, in the order left, upper,
     * right, lower.
     */
    public static final PointF[] anchorPoints;

    private static final String TAG = "EyeModel";

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;//RGBA->L8
        anchorPoints = new PointF[4];
        anchorPoints[0] = new PointF(142.f, 143.5f);//LEFT
        anchorPoints[1] = new PointF(229.f, 106.5f);//UPPER
        anchorPoints[2] = new PointF(316.5f, 143.5f);//RIGHT
        anchorPoints[3] = new PointF(229.f, 181.f);//LOWER
    }

    /**
     * Eye line patterns are loaded by list order, and every other mode by each mask's declared
     * position.
     */
    public EyeModel(LiveSettingCtrl liveSettingCtrl, String patternId, BeautyMode beautyMode) {
        if (beautyMode == BeautyMode.EYE_LINES) {
            loadEyeLineMasks(PfCommons.getApplicationContext(), liveSettingCtrl, patternId);
        } else {
            loadPositionedMasks(PfCommons.getApplicationContext(), liveSettingCtrl, patternId);
        }
    }

    private void allocateImages(int capacity) {
        eye_model_images = new byte[capacity][];
    }

    /**
     * Uses at most the first two masks in list order, and an empty list gives a zero-length array
     * with nothing logged. A mask that fails to decode leaves its slot null until
     * fillMissingImages replaces it.
     */
    private void loadEyeLineMasks(Context context, LiveSettingCtrl liveSettingCtrl, String patternId) {
        List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(patternId);

        allocateImages(Math.min(masks.size(), 2));

        for (int i = 0; i < eye_model_images.length; i++) {
            Bitmap bitmap = getMaskBitmap(context, masks.get(i));
            if (bitmap != null) {
                // extractAlpha yields a new bitmap, so the decoded source can be recycled at once.
                Bitmap alpha8 = bitmap.extractAlpha();
                ImageUtils.recycleBitmap(bitmap);
                eye_model_images[i] = getByteArray(alpha8);
            }
        }

        if (!fillMissingImages()) {
            Log.wtf(TAG, new CorruptMasksException(patternId, masks));
        }
    }

    /**
     * Returns false if any slot had to be replaced by a blank HEIGHT x WIDTH (135000-byte) buffer,
     * which lets the caller report the masks as corrupt.
     */
    private boolean fillMissingImages() {
        boolean result = true;
        for (int i = 0; i < eye_model_images.length; i++) {
            if (eye_model_images[i] == null) {
                Log.w(TAG, "Unassigned images[" + i + "]");
                eye_model_images[i] = new byte[300 * 450];
                result = false;
            }
        }
        return result;
    }

    private void loadPositionedMasks(Context context, LiveSettingCtrl liveSettingCtrl, String patternId) {
        List<YMKPrimitiveData.Mask> masks = liveSettingCtrl.getMasks(patternId);

        // An EnumMap keyed by position keeps at most one mask per position, the last one seen in
        // the list, and iterates in the enum's declared order.
        Map<YMKPrimitiveData.Mask.Position, YMKPrimitiveData.Mask> map = new EnumMap<>(YMKPrimitiveData.Mask.Position.class);
        for (YMKPrimitiveData.Mask mask : masks) {
            switch (mask.getPosition()) {
                case UPPER:
                case LOWER:
                case NONE:
                    map.put(mask.getPosition(), mask);
                    break;
                default:
                    break;
            }
        }

        // UPPER and NONE both go to slot 0, so an explicit upper mask takes precedence over the
        // unpositioned one.
        if (map.containsKey(YMKPrimitiveData.Mask.Position.UPPER) && map.containsKey(YMKPrimitiveData.Mask.Position.NONE)) {
            map.remove(YMKPrimitiveData.Mask.Position.NONE);
        }

        Collection<YMKPrimitiveData.Mask> validMasks = map.values();

        // A lower mask always needs slot 1, so the array gets two slots even when it is the only
        // mask; slot 0 then stays empty and is zero-filled. For example, UPPER and LOWER give two
        // slots, and NONE alone gives one.
        allocateImages(map.containsKey(YMKPrimitiveData.Mask.Position.LOWER) ? 2 : Math.min(validMasks.size(), 2));

        for (YMKPrimitiveData.Mask mask : validMasks) {
            int index;
            switch (mask.getPosition()) {
                case UPPER:
                case NONE:
                    index = 0;
                    break;
                case LOWER:
                    index = 1;
                    break;
                default:
                    Log.e(TAG, "Unexpected position: " + mask.getPosition());
                    continue;
            }
            Bitmap bitmap = getMaskBitmap(context, mask);
            if (bitmap != null) {
                Bitmap alpha8 = bitmap.extractAlpha();
                ImageUtils.recycleBitmap(bitmap);
                eye_model_images[index] = getByteArray(alpha8);
            }
        }

        if (!fillMissingImages()) {
            Log.wtf(TAG, new CorruptMasksException(patternId, validMasks));
        }
    }

    /**
     * Throws NullPointerException on null. Pixels are first copied with their row padding,
     * rowBytes per row. When the stride equals the width, that buffer is returned as is; otherwise
     * each row's first width bytes are packed together. For example, width 450 with rowBytes 452
     * drops two bytes per row.
     */
    public static byte[] getByteArray(Bitmap bitmap) {
        Objects.requireNonNull(bitmap, "bitmap is null!!!");

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int rowBytes = bitmap.getRowBytes();

        if (bitmap.getConfig() != Bitmap.Config.ALPHA_8 && rowBytes / width != 1) {
            throw new IllegalArgumentException("Unsupported bitmap!!! config=" + bitmap.getConfig() + ", stride=" + rowBytes + ", width=" + width);
        }

        final ByteBuffer byteBuffer = ByteBuffer.allocate(rowBytes * height);
        bitmap.copyPixelsToBuffer(byteBuffer);
        final byte[] byteArray = byteBuffer.array();

        if (width == rowBytes) {
            return byteArray;
        }

        final byte[] copyArray = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(byteArray, y * rowBytes, copyArray, y * width, width);
        }

        return copyArray;
    }

    public static Bitmap getMaskBitmap(Context context, YMKPrimitiveData.Mask mask) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 asks the decoder for half the source's width and height.
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;//RGBA->L8
        Bitmap srcBitmap = BitmapUtils.getBitmap(context, mask.getSrc(), options);
        if (srcBitmap == null) {
            return null;
        }

        Bitmap bitmap;
        if (srcBitmap.getWidth() == WIDTH && srcBitmap.getHeight() == HEIGHT) {
            bitmap = srcBitmap;
        } else {
            // A height of 325 starts the WIDTH x HEIGHT region 25 rows down, trimming the top
            // rows; any other size starts at the top-left corner.
            final int scaleHeight = 325 == srcBitmap.getHeight() ? 25 : 0;
            bitmap = Bitmaps.createBitmap(srcBitmap, 0, scaleHeight, WIDTH, HEIGHT, null, true);
        }
        return bitmap;
    }

    /**
     * Carries a message naming the pattern and its masks; the loaders pass it to Log.wtf rather
     * than throwing it.
     */
    static final class CorruptMasksException extends RuntimeException {
        CorruptMasksException(String patternId, Collection<YMKPrimitiveData.Mask> masks) {
            super("Possible corrupt masks: id:" + patternId + " masks:" + masks);
        }
    }
}
