/*
 * Downloads and installs one background identified by a guid, as a single cached Completable. The
 * chain queries metadata through NetworkCacheRequests, keeps the first item, and downloads the
 * archive through NetworkTaskManager with an optional MD5 check. It then unzips into a temporary
 * folder that is moved or copied into the final folder, parses the folder into a BackgroundInfo,
 * and writes that into the database. Progress goes out on a PublishSubject at fixed points: 0,
 * then 0.05 to 0.85 during download, 0.9, 0.95 and 1.0. Disposing the shared CompositeDisposable
 * cancels the download and makes later checkNotCancelled calls throw. Callers create the
 * downloader through BackgroundDownloadBuilder.build2() and subscribe to toCompletable().
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.background;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.network.DownloadStateMonitor;
import com.renvivel.common.network.DownloadTask;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.rx.Singles;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.camera.BackgroundPayload;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfoDao;
import com.renvivel.perfectlib.ph.database.ymk.background.BackgroundInfo;
import com.renvivel.perfectlib.ph.database.ymk.background.UsageTypeMapper;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.DownloadPriority;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.thirdparty.com.google.common.hash.Hashing;
import com.renvivel.thirdparty.com.google.common.io.Files;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonParser;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;
import com.renvivel.thirdparty.io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class BackgroundDownloads
{
    @SuppressWarnings("unused")
    private static final ConcurrentHashMap<Object, Object> TASK_CACHE = new ConcurrentHashMap<>();

    /**
     * The constructor only assembles the chain, and nothing runs until the completable is
     * subscribed.
     */
    static final class BackgroundDownloader implements BackgroundDownload
    {
        /**
         * A PublishSubject, so a subscriber sees only progress values emitted after it subscribes.
         */
        private final PublishSubject<Double> progressSubject = PublishSubject.create();
        /**
         * Holds the cancel action that downloadArchive registers. Once this is disposed,
         * checkNotCancelled throws at the next stage.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();
        /**
         * The chain ends in cache(), so it runs at most once, and later subscribers receive the
         * same completion or error.
         */
        private final Completable completable;
        private final DownloadTask.Key key;
        private final NetworkTaskManager.TaskPriority priority;

        BackgroundDownloader(BackgroundDownloadBuilder builder)
        {
            key = builder.key;
            priority = builder.priority;

            // Carries the chosen metadata past downloadArchive, which emits only the File, to the
            // unzip and parse steps.
            AtomicReference<BackgroundMetadata> metadataAtomicReference = new AtomicReference<>();

            // The builder constructor already rejects a null guid, so this check only guards
            // against other ways of reaching the constructor.
            if (builder.guid == null) {
                throw new AssertionError();
            }
            final String guid = builder.guid;
            Objects.requireNonNull(guid);

            // Deferred so that the request is built and progress 0 is emitted only on
            // subscription.
            completable = Single.defer(() -> {
                Log.d("BackgroundDownloader", "[queryMetadata] start. guid=" + guid);
                progressSubject.onNext(0D);
                return new NetworkCacheRequests.TemplateGuidBuilder(Collections.singletonList(guid), "2.0").build();
            }).observeOn(Schedulers.io()).map(response -> {
                BackgroundMetadataResponse metadataResponse = response.getResult();
                List<BackgroundMetadata> caches = new LinkedList<>();
                // Every item is converted, but only the first one is used further on.
                for (BackgroundMetadataResponse.Item temp : metadataResponse.getItems()) {
                    BackgroundMetadata.BackgroundMetadataBuilder downloadBuilder = new BackgroundMetadata.BackgroundMetadataBuilder();
                    downloadBuilder.setDownloadUrl(temp.downloadURL)
                            .setDownloadChecksum(temp.downloadCheckSum)
                            .setDownloadFileSize(temp.downloadFileSize);
                    BackgroundMetadata.BackgroundMetadataBuilder metadataBuilder = downloadBuilder
                            .setGuid(temp.guid)
                            .setName(temp.name)
                            .setUsageType(UsageTypeMapper.toUsageType(temp.usageType))
                            .setThumbnail(temp.thumbnail)
                            .setExpiredDate(temp.expiredDate)
                            .setLastModified(temp.lastModified)
                            .setPublishDate(temp.publishDate);
                    BackgroundMetadata m = new BackgroundMetadata(metadataBuilder);
                    caches.add(m);
                }
                // A response with no items fails the whole completable here, before any download.
                if (caches.isEmpty()) {
                    throw new IllegalStateException("Can't find metadata from server. guid=" + guid);
                }
                return caches.get(0);
            }).doOnSuccess(metadata -> Log.d("BackgroundDownloader", "[queryMetadata] succeeded. guid=" + guid))
                        .doOnError(t -> Log.e("BackgroundDownloader", "[queryMetadata] failed. guid=" + guid, t))
                    .flatMap(metadata -> {
                        // Set before downloadArchive is subscribed, so the next step reads a
                        // non-null value.
                        metadataAtomicReference.set(metadata);
                        return BackgroundDownloader.this.downloadArchive(metadata);
                    }).flatMapCompletable(archiveFile -> {
                            final BackgroundMetadata metadata = metadataAtomicReference.get();

                            final String metadataGuid = metadata.guid;
                            Objects.requireNonNull(metadataGuid);
                            Objects.requireNonNull(archiveFile);
                            Log.d("BackgroundDownloader", "[createUnzipSingle] start. guid=" + metadataGuid);

                            // For example, guid "abc" unzips into ".../abc_temp" and ends in
                            // ".../abc" under the background folder.
                            final String finalPath = DownloadFolderHelper.getBackgroundFolderPath() + "/" + metadataGuid;
                            final String tempPath = finalPath + "_temp";
                            final File finalDir = new File(finalPath);
                            final File tempDir = new File(tempPath);

                            // Unzips into the temporary folder first, so that a failed unzip never
                            // writes into the final folder directly.
                            final Single<File> single = FileDownloader.toUnzipSingle(archiveFile, tempDir)
                                    .map(result -> {
                                        checkNotCancelled();
                                        return finalDir;
                                    })
                                    .observeOn(Schedulers.io())
                                    .map(unzipDir -> {
                                        // A new folder takes the cheap rename, and a failed rename
                                        // is an IOException. An existing folder instead gets the
                                        // temporary contents copied over it.
                                        if (!finalDir.exists()) {
                                            if (!tempDir.renameTo(finalDir)) {
                                                throw new IOException("Can't rename src='" + tempPath + "' to dst='" + finalPath + "'");
                                            }
                                        } else {
                                            FileUtils.copy(tempDir, finalDir);
                                        }
                                        checkNotCancelled();
                                        progressSubject.onNext(0.9D);
                                        return finalDir;
                                    })
                                    .doOnTerminate(() -> {
                                        // Runs on both success and error, so the archive and the
                                        // temporary folder never outlive this step.
                                        FileUtils.deleteRecursive(archiveFile);
                                        FileUtils.deleteRecursive(tempDir);
                                    })
                                    .doOnSuccess(unzipDir -> Log.d("BackgroundDownloader", "[createUnzipSingle] succeeded. guid=" + metadataGuid))
                                    .doOnError(t -> {
                                        Log.e("BackgroundDownloader", "[createUnzipSingle] failed. guid=" + metadataGuid, t);
                                        // On any unzip or move error the final folder is removed
                                        // as well, which keeps a partial install out of the
                                        // database step.
                                        FileUtils.deleteRecursive(finalDir);
                                    });
                            // Runs only after the files are in place; parsing and the database
                            // insert follow in that order.
                            return single.flatMapCompletable(unzipDir -> {
                                Objects.requireNonNull(metadata);
                                Objects.requireNonNull(unzipDir);
                                final Single<BackgroundInfo> s = Single.fromCallable(() -> {
                                    Log.d("BackgroundDownloader", "[parseTemplate] start. guid=" + metadata.guid);
                                    BackgroundInfo.Builder builder1 = new BackgroundInfo.Builder()
                                            .setGuid(metadata.guid)
                                            .setUsageType(metadata.usageType)
                                            .setThumbnail(metadata.thumbnail)
                                            .setRootFolder(unzipDir.getCanonicalPath());
                                    // The template file decides the version. If present, the
                                    // version is 2 and the JSON is round-tripped through UiData,
                                    // keeping only what Gson maps into that class, before being
                                    // stored as data. If absent, the version is 1 and no data is
                                    // set.
                                    File templateFile = new File(unzipDir, "background_template.json");
                                    if (templateFile.exists()) {
                                        JsonElement jsonElement = parseJsonFile(templateFile);
                                        builder1.setVersion(2);
                                        Objects.requireNonNull(jsonElement);
                                        BackgroundInfo.UiData obj;
                                        obj = GsonHelper.GSON.fromJson(jsonElement, BackgroundInfo.UiData.class);
                                        String json = GsonHelper.GSON.toJson(obj, BackgroundInfo.UiData.class);
                                        builder1.setData(json);
                                    }
                                    else {
                                        builder1.setVersion(1);
                                    }
                                    BackgroundInfo backgroundInfo = builder1.build();
                                    List<BackgroundPayload.BackgroundSticker> backgroundStickers = backgroundInfo.getBackgroundStickers();
                                    List<BackgroundPayload.BackgroundSticker> foregroundStickers = backgroundInfo.getForegroundStickers();
                                    File payloadFile = new File(backgroundInfo.getPayloadPath());
                                    // Fails unless at least one sticker list is non-empty and the
                                    // payload file exists.
                                    if ((MoreCollections.isEmpty(backgroundStickers) && MoreCollections.isEmpty(foregroundStickers))
                                            || !payloadFile.exists()) {
                                        throw new IllegalStateException("Parse background failed, some files not exists, please check guid="+ metadata.guid);
                                    }
                                    checkNotCancelled();
                                    progressSubject.onNext(0.95D);
                                    return backgroundInfo;
                                });
                                // insertTemplate is subscribed only after a successful parse, so a
                                // parse error never touches the database.
                                return s.doOnSuccess(backgroundInfo -> Log.d("BackgroundDownloader", "[parseTemplate] succeeded. guid=" + metadata.guid))
                                        .doOnError(t -> Log.e("BackgroundDownloader", "[parseTemplate] failed. guid=" + metadata.guid, t))
                                        .flatMapCompletable(this::insertTemplate);
                            }).doOnError(t -> Log.d("BackgroundDownloader", "unzip or parse failed, guid=" + metadata.guid +
                                    " download url=" + metadata.downloadUrl + " zip file=" + archiveFile.getAbsolutePath() + " zip file size=" + archiveFile.length(), t));
            }).cache();
        }

        /**
         * Called between stages. A cancel does not interrupt a running stage, but the next check
         * throws CancellationException.
         */
        private void checkNotCancelled()
        {
            if (disposables.isDisposed()) {
                throw new CancellationException();
            }
        }

        /**
         * The reader is closed by try-with-resources, and any failure, checked or not, is rethrown
         * through Unchecked.of.
         */
        private static JsonElement parseJsonFile(File jsonFile)
        {
            Objects.requireNonNull(jsonFile);

            try (FileReader fileReader = new FileReader(jsonFile)) {
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(fileReader);
                return jsonElement;
            }
            catch (Throwable e) {
                throw Unchecked.of(e);
            }
        }

        /**
         * Runs insertOrReplace inside DBUtility.runInTransaction on the writable database, then
         * reports progress 1.0 as the last step.
         */
        private Completable insertTemplate(BackgroundInfo BackgroundInfo)
        {
            return Completable.fromAction(() -> {
                Log.d("BackgroundDownloader", "[insertToDb] start. guid=" + BackgroundInfo.guid);
                SQLiteDatabase database = Objects.requireNonNull(YMKDatabase.getWritableDatabase());
                DBUtility.runInTransaction(database, () -> BackgroundInfoDao.instance.insertOrReplace(database, BackgroundInfo));
                progressSubject.onNext(1.0D);
            }).doOnComplete(() -> Log.d("BackgroundDownloader", "[insertToDb] succeeded. guid=" + BackgroundInfo.guid))
                .doOnError(t -> Log.e("BackgroundDownloader", "[insertToDb] failed. guid=" + BackgroundInfo.guid, t));
        }

        private Single<File> downloadArchive(final BackgroundMetadata metadata)
        {
            Objects.requireNonNull(metadata);
            // Deferred and subscribed on the io scheduler, so the task is created and queued only
            // when the chain reaches this step.
            return Single.defer(() -> {
                Log.d("BackgroundDownloader", "[createDownloadSingle] start. guid=" + metadata.guid);
                URI url = new URI(metadata.downloadUrl);
                File destination = DownloadFolderHelper.getTempDownloadFileNoThrow(metadata.guid, url);
                DownloadTask.Builder builder = new DownloadTask.Builder(url, destination)
                        .setThreadPriority(DownloadPriority.getDownloadPriority())
                        .setPriority(priority)
                        .setKey(key)
                        .setMonitor(DownloadStateMonitor.NOP);
                DownloadTask downloadtask = builder.build();
                // Maps task progress p into 0.05 to 0.85 as p * 0.8 + 0.05. For example, p = 0
                // gives 0.05, p = 0.5 gives 0.45, and p = 1 gives 0.85.
                downloadtask.addProgressCallback(progress -> progressSubject.onNext(progress * 0.8D + 0.05D));
                // Registered before the task is queued, so disposing disposables at any point
                // afterwards cancels the task.
                disposables.add(Disposables.fromRunnable(() -> downloadtask.cancel(false)));
                progressSubject.onNext(0.05D);
                return Singles.fromListenableFuture(NetworkTaskManagerHolder.get().downloadFuture(downloadtask), CallingThread.ANY);
            }).subscribeOn(Schedulers.io())
              .map(file -> {
                // An empty or null checksum skips verification. Otherwise the file's MD5 hex
                // string must equal it exactly, or an IOException fails the chain.
                final String expectedMD5 = metadata.downloadChecksum;
                if (!TextUtils.isEmpty(expectedMD5)) {
                    @SuppressWarnings("deprecation") String actualMD5 = Files.asByteSource(file).hash(Hashing.md5()).toString();
                    if (!TextUtils.equals(expectedMD5, actualMD5)) {
                        throw new IOException("MD5 check failed");
                    }
                }
                checkNotCancelled();
                // About 0.85, the top of the download range above, so progress does not move
                // backwards after the check.
                progressSubject.onNext(0.8500000000000001D);
                return file;
            }).doOnSuccess(file -> Log.d("BackgroundDownloader", "[createDownloadSingle] succeeded. guid=" + metadata.guid))
              .doOnError(t -> Log.e("BackgroundDownloader", "[createDownloadSingle] failed. guid=" + metadata.guid, t));
        }

        /**
         * Returns the same cached instance on every call.
         */
        @Override
        public final Completable toCompletable()
        {
            return completable;
        }
    }

    public interface BackgroundDownload
    {
        public Completable toCompletable();
    }

    /**
     * Requires a non-null key and guid, and priority defaults to NORMAL unless setPriority2
     * changes it.
     */
    public static class BackgroundDownloadBuilder
    {
        private final BackgroundMetadata metadata;
        private final DownloadTask.Key key;
        private final String guid;

        private boolean forced;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

        public BackgroundDownloadBuilder(DownloadTask.Key key, String guid) {
            this.metadata = null;
            this.key = Objects.requireNonNull(key);
            this.guid = Objects.requireNonNull(guid);
        }

        public final BackgroundDownloadBuilder forceDownload()
        {
            forced = true;
            return this;
        }

        /**
         * Rejects null, so the downloader always has a priority to pass to DownloadTask.
         */
        public final BackgroundDownloadBuilder setPriority2(NetworkTaskManager.TaskPriority p)
        {
            priority = Objects.requireNonNull(p);
            return this;
        }

        /**
         * Each call creates a new downloader with its own chain, progress subject and cancel
         * state.
         */
        public final BackgroundDownload build2()
        {
            return new BackgroundDownloader(this);
        }
    }
}
