/*
 * Derives every download location as a string path under the app's files folder plus "/download".
 * The application context is read again on each call. Looks get a folder per GUID, SKU files a
 * folder per GUID and lower-cased file type, and URL downloads mirror the URL's path under
 * "/file".
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuDownloadHelper;

import java.io.File;
import java.net.URI;

/**
 * Where downloaded content goes, under the app's files folder.
 */
public final class DownloadFolderHelper {
    private DownloadFolderHelper() {
    }

    public static String getDownloadFolderPath() {
        // Depends on the context that Globals.onCreate hands to PfCommons.
        return PfCommons.getApplicationContext().getFilesDir() + "/download";
    }

    public static String getFilesFolderPath(LookMetadata metadata) {
        return getDownloadFolderPath() + "/look/" + metadata.getGuid();
    }

    public static String getFilesFolderPath(SkuDownloadHelper.SkuDownloadFile file) {
        return getDownloadFolderPath() + "/sku/" + file.getGuid() + "/" + file.getFileType().name().toLowerCase();
    }

    /**
     * The local file of a URL: its path under the download folder.
     */
    public static String getDestinationFilePath(String url) {
        return getDownloadFolderPath() + "/file" + URI.create(url).getPath();
    }

    public static String getDestinationFilePath(SkuDownloadHelper.SkuDownloadFile file) {
        return getDestinationFilePath(file.getUrl());
    }

    public static String getIdSystemDataPath() {
        return getDownloadFolderPath() + "/idsystem";
    }

    public static String getImagePath() {
        return getDownloadFolderPath() + "/image";
    }

    public static String getBackgroundFolderPath() {
        return getDownloadFolderPath() + "/background";
    }

    public static String getInplaceDownloadPath() {
        return getDownloadFolderPath() + "/inplace/";
    }

    public static File getTempDownloadFileNoThrow(String guid, URI url) {
        final String path = url.getPath();
        // lastIndexOf gives -1 when the path has no slash, so the +1 then takes the whole path.
        // For guid g and path "/x/y.zip" the file is tmp/g_y.zip.
        return new File(getDownloadFolderPath() + "/tmp/" + guid + "_" + path.substring(path.lastIndexOf('/') + 1));
    }
}
