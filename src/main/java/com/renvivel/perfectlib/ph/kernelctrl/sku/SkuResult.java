/*
 * Holds either a value or an error from a SKU query, and checks and unpacks a SKU's downloaded
 * content or image zip. SkuResult keeps exactly one of the two, non-null; getValue returns the
 * value or rethrows the error. DownloadHandler finds the download file and folders for one
 * SkuDownloadFile through DownloadFolderHelper, verifies the file's MD5 in isFileReady and unpacks
 * it in install, which does no MD5 check of its own. ContentZipHandler and ImageZipHandler differ
 * only in file type and in which metadata MD5 field they expect.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.common.downloader.UnzipHelper;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class SkuResult<V>
{
    private final V value;
    private final Throwable error;

    SkuResult(V value)
    {
        // Both constructors reject null, so isSuccess can tell the two cases apart by value alone.
        this.value = Objects.requireNonNull(value);
        error = null;
    }

    SkuResult(Throwable error)
    {
        this.error = Objects.requireNonNull(error);
        value = null;
    }

    public boolean isSuccess()
    {
        return value != null;
    }

    public V getValue()
    {
        if (!isSuccess())
        {
            // The throw needs no throws clause, so Unchecked.of must yield an unchecked throwable
            // for the stored error.
            throw Unchecked.of(error);
        }
        return value;
    }

    public interface DownloadFileHandler
    {
        /**
         * Get the expected MD5 checksum of the downloaded zip file.
         */
        String getExpectedMd5();

        /**
         * Check whether the downloaded file exists and matches the expected MD5.
         */
        boolean isFileReady();

        /**
         * Get the folder the downloaded file is unzipped to.
         */
        String getTargetFolder();

        /**
         * Unzip the downloaded file to {@link #getTargetFolder()}, optionally deleting the downloaded file afterwards.
         */
        void install(boolean deleteDownloadFile);
    }

    abstract static class DownloadHandler implements DownloadFileHandler
    {
        final SkuDownloadHelper.SkuDownloadFile downloadType;
        private final boolean useTempFolder;

        DownloadHandler(SkuDownloadHelper.SkuDownloadFile downloadType, boolean useTempFolder)
        {
            this.downloadType = downloadType;
            this.useTempFolder = useTempFolder;
        }

        private File getDownloadFile()
        {
            return new File(DownloadFolderHelper.getDestinationFilePath(downloadType));
        }

        private String getTempFolder()
        {
            // The temp folder sits beside the files folder with a _temp suffix: files folder F
            // gives F_temp.
            return DownloadFolderHelper.getFilesFolderPath(downloadType) + "_temp";
        }

        @Override
        public boolean isFileReady()
        {
            // A missing file returns false and is left in place. An existing file whose MD5 does
            // not match, or any error while checking it, gets the file deleted and also returns
            // false.
            File downloadFile = getDownloadFile();
            try
            {
                if (downloadFile.exists())
                {
                    boolean checked = SkuDownloadHelper.checkMd5(getExpectedMd5(), downloadFile);
                    Log.d("SkuDownloadFileHandlers", "[isFileReady] downloadFile=" + downloadFile + ", isFileExisting=true"
                            + ", isValidMD5=" + checked);
                    if (!checked)
                    {
                        // Thrown only to reach the catch below, which deletes the mismatched file.
                        throw new RuntimeException("MD5 check failed");
                    }
                    return true;
                }
                else
                {
                    Log.d("SkuDownloadFileHandlers", "[isFileReady] downloadFile=" + downloadFile + ", isFileExisting=false");
                }
            }
            catch (Throwable e)
            {
                FileUtils.deleteRecursive(downloadFile);
            }
            return false;
        }

        @Override
        public String getTargetFolder()
        {
            // With useTempFolder the temp folder itself is the target, so install leaves the
            // unzipped files there.
            return useTempFolder ? getTempFolder() : DownloadFolderHelper.getFilesFolderPath(downloadType);
        }

        @Override
        public void install(boolean deleteDownloadFile)
        {
            File targetFolder = new File(getTargetFolder());
            File tempZipFolder = new File(getTempFolder());
            File downloadFile = getDownloadFile();
            try
            {
                // Unzips into the temp folder first, so a failed unzip leaves the files folder
                // untouched.
                UnzipHelper.unzip(downloadFile, tempZipFolder);
                if (!useTempFolder)
                {
                    if (!targetFolder.exists())
                    {
                        // A target that does not exist yet is filled by renaming the temp folder,
                        // and a failed rename is reported as an IOException. An existing target
                        // gets the unzipped files copied over it.
                        boolean result = tempZipFolder.renameTo(targetFolder);
                        if (!result)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Can't rename src=\"");
                            builder.append(tempZipFolder);
                            builder.append("\" to dst=\"");
                            builder.append(targetFolder);
                            builder.append("\"");
                            throw new IOException(builder.toString());
                        }
                    }
                    else
                    {
                        FileUtils.copy(tempZipFolder, targetFolder);
                    }
                }
            }
            catch (Throwable e)
            {
                throw Unchecked.of(e);
            }
            finally
            {
                // Cleanup runs whether install succeeds or fails: the temp folder is removed
                // unless it is the target, and the download file is removed when
                // deleteDownloadFile is set.
                if (!useTempFolder)
                {
                    FileUtils.deleteRecursive(tempZipFolder);
                }
                if (deleteDownloadFile)
                {
                    FileUtils.deleteRecursive(downloadFile);
                }
            }
        }
    }

    public static final class ContentZipHandler extends DownloadHandler
    {
        /**
         * @param useTempFolder use the temp folder as the target folder
         */
        public ContentZipHandler(SkuMetadata metadata, boolean useTempFolder)
        {
            super(SkuDownloadHelper.createDownloadFile(metadata, SkuDownloadHelper.SkuFileType.CONTENT_ZIP), useTempFolder);
        }

        @Override
        public final String getExpectedMd5()
        {
            // Reads content_zip_md5 from the metadata the download file was created from;
            // ImageZipHandler reads sku_images_room_zip_md5 instead.
            return downloadType.getMetadata().content_zip_md5;
        }
    }

    public static final class ImageZipHandler extends DownloadHandler
    {
        public ImageZipHandler(SkuMetadata metadata, boolean useTempFolder)
        {
            super(SkuDownloadHelper.createDownloadFile(metadata, SkuDownloadHelper.SkuFileType.IMAGE_ZIP), useTempFolder);
        }

        @Override
        public final String getExpectedMd5()
        {
            return downloadType.getMetadata().sku_images_room_zip_md5;
        }
    }
}
