package com.renvivel.common.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap creation.
 */
public final class Bitmaps {
    private Bitmaps() {
    }

    /**
     * As {@link Bitmap#createBitmap(Bitmap, int, int, int, int, Matrix, boolean)}, but always a
     * new bitmap: the source is never handed back, so the caller may recycle either one.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        final Bitmap bitmap = Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
        return bitmap == source ? bitmap.copy(bitmap.getConfig(), bitmap.isMutable()) : bitmap;
    }
}
