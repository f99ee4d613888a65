/*
 * Maps a SKU's metadata and one of two zip kinds to a download URL and a local unpack folder, and
 * checks a downloaded file against an MD5 hex string. A SkuDownloadFile pairs a metadata object
 * with a file type and picks the URL on request, and the static helpers build one to read its URL.
 * The folder path and the MD5 check are independent static utilities.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The zip files of a SKU: its content zip and its room image zip.
 */
public final class SkuDownloadHelper {
    private SkuDownloadHelper() {
    }

    public enum SkuFileType {
        CONTENT_ZIP,
        IMAGE_ZIP
    }

    /**
     * One zip file of one SKU.
     */
    public static final class SkuDownloadFile {
        private final SkuMetadata metadata;
        private final SkuFileType fileType;

        /**
         * Package-private; outside code creates instances through createDownloadFile. The metadata
         * must be non-null, or getGuid and getUrl throw.
         */
        SkuDownloadFile(SkuMetadata metadata, SkuFileType fileType) {
            this.metadata = metadata;
            this.fileType = fileType;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        public SkuFileType getFileType() {
            return fileType;
        }

        public String getGuid() {
            return metadata.skuGUID;
        }

        public String getUrl() {
            // CONTENT_ZIP selects content_zip; any other value, including IMAGE_ZIP and null,
            // selects sku_images_room_zip.
            return fileType == SkuFileType.CONTENT_ZIP ? metadata.content_zip : metadata.sku_images_room_zip;
        }
    }

    public static SkuDownloadFile createDownloadFile(SkuMetadata metadata, SkuFileType fileType) {
        return new SkuDownloadFile(metadata, fileType);
    }

    public static String getFileUrl(SkuMetadata metadata, SkuFileType fileType) {
        return createDownloadFile(metadata, fileType).getUrl();
    }

    /**
     * The folder a SKU's zip unpacks to, ending with "/".
     */
    public static String getFolderPath(Sku sku, SkuFileType fileType) {
        // The last segment is the enum name in lower case, so a SKU "abc" with IMAGE_ZIP gives
        // "<download folder>/sku/abc/image_zip/".
        return DownloadFolderHelper.getDownloadFolderPath() + "/sku/" + sku.getSkuGuid() + "/" + fileType.name().toLowerCase() + "/";
    }

    public static boolean checkMd5(String md5, File file) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; each pass feeds only the n
            // bytes actually read, so a short final chunk is hashed correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        final StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes exactly two lower-case hex digits, and a negative byte is treated
            // as unsigned, so 0xFF gives "ff" rather than a sign-extended value. The 16 MD5 bytes
            // give 32 characters.
            hex.append(String.format("%02x", b));
        }
        // The comparison ignores case, so an upper-case expected value still matches; a null md5
        // simply returns false.
        return hex.toString().equalsIgnoreCase(md5);
    }
}
