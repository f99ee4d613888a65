package com.renvivel.perfectlib.makeupcam.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** Decodes the template images that the effects draw with. */
public final class BitmapUtils {
    private static final String ASSETS_PREFIX = "assets://";

    /** Decodes at full size in ARGB_8888. */
    public static final BitmapFactory.Options defaultOpt = new BitmapFactory.Options();
    /** Decodes at full size, keeping only the alpha channel. */
    public static final BitmapFactory.Options alpha8Opt = new BitmapFactory.Options();

    static {
        alpha8Opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
    }

    private BitmapUtils() {
    }

    public static Bitmap getBitmap(Context context, String path) {
        return getBitmap(context, path, defaultOpt);
    }

    /**
     * The image at a file path, or at "assets://name" among the app's assets; null when it can't
     * be read.
     */
    public static Bitmap getBitmap(Context context, String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith(ASSETS_PREFIX)) {
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream stream = context.getAssets().open(path.substring(ASSETS_PREFIX.length()))) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
