package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.common.io.IO;
import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.thirdparty.io.reactivex.Completable;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SKUs of one server reply (their metadata), the components that must be downloaded before
 * they can be applied (the content zip of templates and the room images zip), and the templates
 * parsed from their content, saved to the database together.
 */
public final class SkuDataForProtocol {

    public enum DownloadType {
        /** The SKU's images (the room images zip). */
        IMAGE,
        /** An ID-system content zip. */
        IDC,
        /** The SKU's content zip (templates and their files). */
        IDC_FILES
    }

    /**
     * Called for each extra info image of a SKU whose images are already on this device: copies
     * the image named so to the destination path.
     */
    public interface ExtraInfoImageProcessor {
        void process(String extraInfoImageFileName, String destinationPath);
    }

    /**
     * A zip that is downloaded and unpacked into a folder of the download folders.
     */
    public abstract static class DownloadComponent {
        private final String id;
        private final String url;
        private final DownloadType type;

        DownloadComponent(String id, String url, DownloadType type) {
            this.id = id;
            this.url = url;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getIdentifier() {
            return id;
        }

        public DownloadType getType() {
            return type;
        }

        public DownloadType getDownloadType() {
            return type;
        }

        public String getName() {
            return type + " " + id;
        }

        public String getDisplayName() {
            return getName();
        }

        /** The folder that the zip is unpacked into. */
        public abstract File getFolder();

        /**
         * Downloads the zip and unpacks it into the component's folder, recording a SKU's content as
         * its usage row; completes at once when that folder is already there.
         */
        public Completable download(String skuGuid, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable) {
            return Completable.fromCallable(() -> {
                cancelable.throwIfCanceled();
                final File folder = getFolder();
                if (folder.isDirectory()) {
                    return folder;
                }
                if (TextUtils.isEmpty(url)) {
                    throw new IllegalStateException("No download URL for " + getName() + " of " + skuGuid);
                }
                final File zip = DownloadFolderHelper.getTempDownloadFileNoThrow(id, URI.create(url));
                new DownloadTaskHelper.FileDownloader().setURI(URI.create(url)).setDestination(zip).setWithUnZip(folder)
                        .setPriority(priority).startDownload(NetworkTaskManagerHolder.get()).toFuture(null).get();
                if (type == DownloadType.IDC_FILES) {
                    IdUsageDao.addOrUpdate(YMKDatabase.getWritableDatabase(), IdUsageDao.Row.create(id, IdUsageDao.Type.SKU, folder.getAbsolutePath(), FileUtils.getDirSize(folder)));
                }
                return folder;
            });
        }

        public Completable startDownload(String skuGuid, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable) {
            return download(skuGuid, priority, cancelable);
        }
    }

    /**
     * The content zip of an ID in the ID system (a pattern of an accessory), unpacked into the ID
     * system's data folder under that ID.
     */
    public static final class IdSystemContentZip extends DownloadComponent {
        public IdSystemContentZip(String id) {
            this(id, null, DownloadType.IDC);
        }

        IdSystemContentZip(String id, String url, DownloadType type) {
            super(id, url, type);
        }

        @Override
        public File getFolder() {
            return new File(DownloadFolderHelper.getIdSystemDataPath(), getId());
        }
    }

    /** The room images of a SKU, unpacked into the image folder under the SKU's GUID. */
    static final class SkuImages extends DownloadComponent {
        SkuImages(String skuGuid, String url) {
            super(skuGuid, url, DownloadType.IMAGE);
        }

        @Override
        public File getFolder() {
            return new File(DownloadFolderHelper.getImagePath(), getId());
        }
    }

    private final Map<String, SkuMetadata> skus = new LinkedHashMap<>();
    private final Map<String, TemplateUtils.TemplateResult> templates = new LinkedHashMap<>();
    private final Map<String, List<DownloadComponent>> componentsBySku = new LinkedHashMap<>();
    public final List<DownloadComponent> downloadComponents = new ArrayList<>();

    private SkuDataForProtocol() {
    }

    public static SkuDataForProtocol create(Collection<SkuMetadata> metadataList, Configuration.ImageSource imageSource) {
        return create(metadataList, imageSource, null, null);
    }

    /**
     * Lists the download components of each SKU: its content zip, and its room images zip unless
     * the images are already in the local folder (zipFile) that a preload gives; then the extra
     * info images are copied from there by the processor.
     */
    public static SkuDataForProtocol create(Collection<SkuMetadata> metadataList, Configuration.ImageSource imageSource,
                                            String zipFile, ExtraInfoImageProcessor processor) {
        final SkuDataForProtocol data = new SkuDataForProtocol();
        for (final SkuMetadata metadata : metadataList) {
            data.skus.put(metadata.skuGUID, metadata);
            final List<DownloadComponent> components = new ArrayList<>();
            if (!TextUtils.isEmpty(metadata.content_zip)) {
                components.add(new IdSystemContentZip(metadata.skuGUID, metadata.content_zip, DownloadType.IDC_FILES));
            }
            if (zipFile == null && imageSource == Configuration.ImageSource.FILE && !TextUtils.isEmpty(metadata.sku_images_room_zip)) {
                components.add(new SkuImages(metadata.skuGUID, metadata.sku_images_room_zip));
            }
            if (zipFile != null && processor != null && metadata.extraInfo != null && metadata.extraInfo.eyewearInfo != null) {
                for (final SkuMetadata.ExtraInfo.EyewearInfo.EyewearAttributes.EyewearFrame frame : metadata.extraInfo.eyewearInfo.eyewear_attributes.frames) {
                    if (!TextUtils.isEmpty(frame.frame_thumbnail)) {
                        final String name = frame.frame_thumbnail.substring(frame.frame_thumbnail.lastIndexOf('/') + 1);
                        processor.process(name, new File(DownloadFolderHelper.getImagePath(), metadata.skuGUID + "/" + name).getPath());
                    }
                }
            }
            data.componentsBySku.put(metadata.skuGUID, components);
            data.downloadComponents.addAll(components);
        }
        return data;
    }

    public SkuMetadata getSku(String skuGuid) {
        return skus.get(skuGuid);
    }

    public List<String> getSkusWithoutComponents() {
        final List<String> ids = new ArrayList<>();
        for (final Map.Entry<String, List<DownloadComponent>> entry : componentsBySku.entrySet()) {
            if (entry.getValue().isEmpty()) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * The component is downloaded: gives the SKUs that it was the last missing component of, in
     * their order.
     */
    public synchronized List<String> releaseComponent(DownloadComponent component) {
        final List<String> ids = new ArrayList<>();
        for (final Map.Entry<String, List<DownloadComponent>> entry : componentsBySku.entrySet()) {
            if (entry.getValue().remove(component) && entry.getValue().isEmpty()) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * The component failed: gives the SKUs that needed it, which are no longer saved.
     */
    public synchronized List<String> removeComponent(DownloadComponent component) {
        final List<String> ids = new ArrayList<>();
        for (final Map.Entry<String, List<DownloadComponent>> entry : componentsBySku.entrySet()) {
            if (entry.getValue().contains(component)) {
                ids.add(entry.getKey());
            }
        }
        for (final String id : ids) {
            componentsBySku.remove(id);
            skus.remove(id);
            templates.remove(id);
        }
        return ids;
    }

    /** Saves the background SKUs (their rows and items); a sync does so before any image download. */
    public void saveBackgroundInfos() {
        save(true);
    }

    /** Saves the other SKUs (their rows and items), once their images are downloaded. */
    public void saveImageInfos() {
        save(false);
    }

    private void save(boolean background) {
        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
        DBUtility.runInTransaction(db, () -> {
            for (final SkuMetadata metadata : skus.values()) {
                if (background == SkuBeautyMode.FeatureType.BACKGROUND.toString().equals(metadata.type)) {
                    saveSku(db, metadata);
                }
            }
        });
    }

    private static void saveSku(SQLiteDatabase db, SkuMetadata metadata) {
        SkuDao.delete(db, metadata.skuGUID);
        SkuDao.insertOrReplace(db, metadata.toSku());
        for (final SkuMetadata.Item item : metadata.items) {
            SkuItemDao.insertOrReplace(db, new SkuItem(metadata.skuGUID, item));
        }
    }

    /** Keeps the templates parsed from the SKU's content, saved with the SKU. */
    public static void updateTemplates(SkuMetadata metadata, SkuDataForProtocol data, TemplateUtils.TemplateResult templateResult) {
        data.templates.put(metadata.skuGUID, templateResult);
    }

    public static void parseEyewearTemplates(SkuMetadata metadata, SkuDataForProtocol data, File zipFolder) {
        parseContentTemplates(metadata, data, zipFolder);
    }

    public static void parseEyeContactTemplates(SkuMetadata metadata, SkuDataForProtocol data, File zipFolder) {
        parseContentTemplates(metadata, data, zipFolder);
    }

    private static void parseContentTemplates(SkuMetadata metadata, SkuDataForProtocol data, File zipFolder) {
        updateTemplates(metadata, data, TemplateUtils.parseTemplate(IO.makeDirPrefix(zipFolder.getAbsolutePath()),
                "makeup_template.xml", YMKPrimitiveData.SourceType.SKU));
    }

    /**
     * Saves the SKUs, their items and their templates in one transaction; a SKU whose template is
     * not parsed yet gets the one of its downloaded content.
     */
    public void saveToDatabase() {
        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
        DBUtility.runInTransaction(db, () -> {
            for (final SkuMetadata metadata : skus.values()) {
                saveSku(db, metadata);
                final File content = new IdSystemContentZip(metadata.skuGUID).getFolder();
                if (!templates.containsKey(metadata.skuGUID) && new File(content, "makeup_template.xml").isFile()) {
                    parseContentTemplates(metadata, this, content);
                }
            }
            for (final TemplateUtils.TemplateResult result : templates.values()) {
                TemplateUtils.saveResult(result);
            }
        });
    }
}
