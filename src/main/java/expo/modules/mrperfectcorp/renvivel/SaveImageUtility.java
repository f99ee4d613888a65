/*
 * Saves a bitmap as a full-quality JPEG and asks the media scanner to index it. A caller may first
 * get a timestamped file in the public Downloads directory, then pass it to compressBitmap. Naming
 * errors are logged and rethrown; write errors are logged and returned as false.
 */
package expo.modules.mrperfectcorp.renvivel;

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

public final class SaveImageUtility {

    private static final String TAG = "SaveImageUtility";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, and Locale.US
     * keeps the digits ASCII on any device locale.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        }
    };

    /**
     * With ext "jpg", the name is the pattern's fields joined by hyphens, followed by ".jpg".
     */
    public static File getDefaultDestFile(String ext) {
        try {
            return new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS),
                    Objects.requireNonNull(DATE_FORMAT.get())
                            .format(System.currentTimeMillis()) + "." + ext);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultDestFile failed", e);
            throw e;
        }
    }

    public static boolean compressBitmap(
            Context context, Bitmap bitmap, File destFile) {
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                Log.e(TAG, "compressBitmap failed: encoding returned false");
                return false;
            }

            // The scan is requested only after a successful encode; the null MIME type and null
            // callback mean no completion notice.
            MediaScannerConnection.scanFile(
                    context, new String[] { destFile.getAbsolutePath() }, null, null);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "compressBitmap failed", e);
            return false;
        }
    }

    /**
     * Static-only utility, so it cannot be instantiated.
     */
    private SaveImageUtility() {
    }
}
