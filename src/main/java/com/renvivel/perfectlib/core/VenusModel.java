/*
 * Resolves file-system paths to model files. Assets copies a model out of the APK assets into the
 * files directory under mcsdk/makeup_model/ the first time it is requested and returns the copy's
 * path. Before copying, it deletes files that look like other versions of the same model. Files
 * only checks that a named file exists in a given folder. The getPath methods throw
 * RuntimeException when the model cannot be provided. The getPathIfExist methods return null when
 * it is absent.
 */
package com.renvivel.perfectlib.core;

import android.content.Context;
import android.text.TextUtils;

import com.renvivel.common.android.Apk;
import com.renvivel.common.utility.Log;
import com.renvivel.thirdparty.com.google.common.base.Preconditions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipException;

/** @hide */
public final class VenusModel {

    public static final class Assets {

        /**
         * prefix and postfix are empty only with the one-argument constructor, and that turns off
         * old-version deletion.
         */
        private final String prefix, postfix, versionedName;

        /**
         * from assets. (-> extract to external) NamingSample: "foo_v2.model"
         */
        public Assets(String versionedName) {
            Preconditions.checkArgument(!TextUtils.isEmpty(versionedName),
                    "versionedName can't be null or empty");
            this.prefix = "";
            this.postfix = "";
            this.versionedName = versionedName;
        }

        /**
         * Will search and delete old versions in external when copying the new version from assets
         * NamingSample: prefix_v2_somevariants.postfix
         */
        public Assets(String prefix, String postfix, String versionedName) {
            // All three arguments must be non-empty; otherwise checkArgument throws
            // IllegalArgumentException.
            Preconditions.checkArgument(!TextUtils.isEmpty(prefix), "prefix can't be null or empty");
            Preconditions.checkArgument(!TextUtils.isEmpty(postfix), "postfix can't be null or empty");
            Preconditions.checkArgument(!TextUtils.isEmpty(versionedName), "versionedName can't be null or empty");
            this.prefix = prefix;
            this.postfix = postfix;
            this.versionedName = versionedName;
        }

        /**
         * will search and delete old versions in external
         */
        private static void deleteOldVersions(Context context, Assets assets) throws IOException {
            if(TextUtils.isEmpty(assets.prefix) || TextUtils.isEmpty(assets.postfix)) {
                return;
            }
            final File externalDir = new File(getExternalFolder(context));
            // Deletes files matched by name alone. Example: prefix "foo_", postfix ".model",
            // versionedName "foo_v2.model" removes "foo_v1.model" and keeps "foo_v2.model".
            deleteMatchingFiles(externalDir, (dir, name) ->
                    name.startsWith(assets.prefix) &&
                            name.endsWith(assets.postfix) &&
                            !name.equals(assets.versionedName));
        }

        /**
         * extract to external, retrying on ZipException
         */
        private static void extractModel(Context context, String assetsPath, File externalDst) throws IOException {

            // The parent folder is created if it is missing. Failure to create it is reported as
            // IOException before any extraction is tried.
            File targetDir = Objects.requireNonNull(externalDst.getParentFile());
            if (!(targetDir.isDirectory() || targetDir.mkdirs())) {
                throw new IOException("Could not create directory at " + targetDir.getAbsolutePath());
            }

            // Up to 5 attempts swallow ZipException. The sixth call below is outside the try, so
            // its ZipException, an IOException, reaches the caller. Other IOExceptions are not
            // retried.
            final int maxRetry = 5;
            int numTry = 0;
            while (numTry < maxRetry)
                try {
                    Apk.extractAsset(context, assetsPath, externalDst);
                    return;
                } catch (ZipException ze) {
                    ++numTry;
                }
            Apk.extractAsset(context, assetsPath, externalDst);
        }

        /**
         * Delete files in a folder matched by a filter
         */
        private static void deleteMatchingFiles(File folder, FilenameFilter filter) throws IOException {
            // listFiles returns null if the folder does not exist or cannot be listed, and then
            // nothing is deleted.
            File[] files = folder.listFiles(filter);
            if (files == null) {
                return;
            }
            deleteFiles(files);
        }

        /**
         * Delete the specific files
         */
        private static void deleteFiles(File... fileList) throws IOException {
            for (File file : fileList) {
                // A false result counts as failure only if the file still exists. A file that is
                // already gone is treated as deleted.
                final boolean deleted = file.delete();
                if (deleted) {
                    // delete successfully.
                    continue;
                }
                if (file.exists()) {
                    throw new IOException("Delete file failed. file=" + file.getAbsolutePath());
                }
                // target file doesn't exist, means it doesn't need to be deleted.
            }
        }

        // models are stored in <application files dir>/mcsdk/makeup_model/
        public static String getExternalFolder(Context context) {
            // The trailing slash lets callers append a file name directly.
            return (context.getFilesDir().getAbsolutePath()) + "/mcsdk/makeup_model/";
        }

        /**
         * When file doesn't exist in external, will auto extract the file from assets
         */
        public static String getPath(Context context, String assetFolderName, Assets assets) {
            final Context app = context.getApplicationContext();
            // assetFolderName is joined without a separator, so a non-empty value must end with
            // one.
            String assetsPath = assetFolderName + assets.versionedName;
            String externalPath = getExternalFolder(app) + assets.versionedName;
            final File externalFile = new File(externalPath);

            // An existing file is returned without extraction or old-version cleanup.
            if (externalFile.exists()) {
                return externalPath;
            }

            try {
                deleteOldVersions(app, assets);
                extractModel(app ,assetsPath ,externalFile);
                return externalPath;
            } catch (IOException ex) {
                // Any IOException from cleanup or extraction becomes an unchecked RuntimeException
                // naming the model.
                throw new RuntimeException("Cannot copy model. fileName=" + assets.versionedName, ex);
            }
        }

        /**
         * When file doesn't exist in external, will auto extract the file from assets.
         * When the asset doesn't exist, this method would just return null and won't crash by exception.
         */
        public static String getPathIfExist(Context context, String assetFolderName, Assets assets) {
            final Context app = context.getApplicationContext();
            String assetsPath = assetFolderName + assets.versionedName;
            String externalPath = getExternalFolder(app) + assets.versionedName;
            final File externalFile = new File(externalPath);
            if (externalFile.exists()){
                return externalPath;
            }
            try {
                // Old versions are deleted before the asset is probed, so they are removed even
                // when this method then returns null.
                deleteOldVersions(app, assets);
                try {
                    // Opening and closing the asset checks that it exists. Any Throwable here,
                    // including a missing asset, makes the method return null instead of
                    // extracting.
                    InputStream assetsFileIn = Apk.openAsset(app, assetsPath);
                    if(null != assetsFileIn) {
                        assetsFileIn.close();
                    }
                } catch (Throwable ex) {
                    // This case is fine to not have the given asset file
                    Log.d("VenusModel", "Doesn't have model " + assetsPath);
                    return null;
                }
                extractModel(app ,assetsPath ,externalFile);
                return externalPath;
            } catch (IOException ex) {
                throw new RuntimeException("Cannot copy model. fileName=" + assets.versionedName, ex);
            }
        }
    }

    public static final class Files {

        private final String fileName;

        public Files(String fileName) {
            this.fileName = fileName;
        }

        public static String getPath(String externalFolder, Files files) {
            // externalFolder is joined without a separator, so it must end with one. fileName is
            // not validated.
            String externalPath = externalFolder + files.fileName;
            if (new File(externalPath).exists()) {
                return externalPath;
            }
            throw new RuntimeException("Cannot find model. fileName=" + files.fileName);
        }

        public static String getPathIfExist(String externalFolder, Files files) {
            String externalPath = externalFolder + files.fileName;
            if (new File(externalPath).exists()) {
                return externalPath;
            }
            // Absence is logged at debug level and reported as null, not thrown as in getPath.
            Log.d("VenusModel", "Doesn't have model " + externalPath);
            return null;
        }
    }
}
