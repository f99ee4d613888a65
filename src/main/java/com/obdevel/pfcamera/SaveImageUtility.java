/*
 * Builds millisecond-timestamped file paths in the public Downloads directory and writes bitmaps
 * to them as JPEG, then asks the media scanner to index the file. A path from getDefaultDestFile
 * can be passed straight to compressBitmap.
 */
package com.obdevel.pfcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class SaveImageUtility {
  private static final String TAG = "SaveImageUtility";

  /**
   * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
   */
  private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
    }
  };

  /**
   * ext is appended after an added dot, so pass "jpg", not ".jpg"; any failure is logged, then
   * rethrown.
   */
  public static File getDefaultDestFile(final String ext) {
    try {
      return new File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
          Objects.requireNonNull(DATE_FORMAT.get()).format(System.currentTimeMillis()) + "." + ext
      );
    } catch (final Exception e) {
      Log.e(TAG, "getDefaultDestFile failed", e);
      throw e;
    }
  }

  public static boolean compressBitmap(final Context cxt, final Bitmap bitmap, final File jpgFile) {
    try {
      try (FileOutputStream fos = new FileOutputStream(jpgFile)) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
          Log.e(TAG, "compressBitmap failed: compress returned false");
          return false;
        }
        // A null callback means the caller gets no notice when scanning finishes.
        MediaScannerConnection.scanFile(cxt, new String[]{jpgFile.getAbsolutePath()}, null, null);
      }
      return true;
    } catch (final Exception e) {
      Log.e(TAG, "compressBitmap failed", e);
      return false;
    }
  }

  private SaveImageUtility() {
  }
}
