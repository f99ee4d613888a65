/*
 * Downloads a makeup look and everything it references, then can record it in the local database.
 * DefaultDownloadTasks collects the options, and build picks one of two handle types and starts it
 * at once. MakeupDownloadHandle chains futures: check preloaded ids, unzip and parse the look
 * archive or parse the look's own metadata, fetch SKUs, components, thumbnails and background,
 * then commit, where cancellation is locked out before the database write. MakeupDownloadTask
 * instead requests makeup items for the look and its reference elements in batches of 30 ids and
 * passes the combined list on to DownloadAllFunction. Progress comes from the per-part counters in
 * ProgressTracker, or from a plain field in the task subclass.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.FluentFuture;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.io.IO;
import com.renvivel.common.network.BaseDownloadHandle;
import com.renvivel.common.network.DownloadHandle;
import com.renvivel.common.network.DownloadKey;
import com.renvivel.common.network.DownloadReport;
import com.renvivel.common.network.DownloadStateMonitor;
import com.renvivel.common.network.DownloadTask;
import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.ApplyEffectUtility;
import com.renvivel.perfectlib.Configuration;
import com.renvivel.perfectlib.DownloadCacheStrategy;
import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.exceptions.FunStickerNotFoundException;
import com.renvivel.perfectlib.exceptions.IdSystemDataNotFoundException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageDao;
import com.renvivel.perfectlib.hc.database.ymk.downloadimage.DownloadImageInfo;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.DownloadImageHelper;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupParser;
import com.renvivel.perfectlib.ph.database.ymk.makeupitem.MakeupItemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.background.BackgroundDownloads;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.ReferenceElementInfo;
import com.renvivel.perfectlib.ph.template.TemplateEntry;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.TemplateUtils.TemplateBuilder;
import com.renvivel.perfectlib.ph.template.TemplateUtils.TemplateResult;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.download.DownloadStateMonitors;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.DownloadPriority;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.Collections2;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;

/**
 * Holds the look-download handle types and their builder; it has no state of its own beyond the
 * log tag.
 */
public class DownloadTasks
{
    /**
     * Log tag used by every class in this holder.
     */
    private static final String TAG = "DownloadMakeupHandle";
    
    /**
     * Handle whose start method builds the whole download as one future chain and completes the
     * handle's future with the look folder. The lock and the committed flag together decide
     * whether cancel still has any effect once the chain reaches its commit step.
     */
    static class MakeupDownloadHandle extends BaseDownloadHandle
    {
        /**
         * Outcome of the chain before commit: the parsed template that insertLookToDb saves, the
         * image rows it inserts or replaces, and the folder handed back as the handle's value.
         */
        static final class MakeupDownloadResult
        {
            private final TemplateResult templates;
            private final List<DownloadImageInfo> images;
            private final File file;
            
            /**
             * Used by the paths that record no images, so insertLookToDb writes an empty image
             * list for them.
             */
            MakeupDownloadResult(TemplateResult templates, File lookFolder)
            {
                this(templates, Collections.emptyList(), lookFolder);
            }
            
            MakeupDownloadResult(TemplateResult templates, List<DownloadImageInfo> images, File lookFolder)
            {
                this.templates = templates;
                this.images = images;
                this.file = lookFolder;
            }
        }
        
        /**
         * One thread shared by all handles, so template parsing for concurrent look downloads runs
         * one at a time and away from the caller's thread.
         */
        private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(NamedThreadFactory.withName("DownloadMakeupHandle"));
        
        /**
         * Counts SKU, inner-file and background completions and turns them into one progress
         * value; it publishes only for full downloads.
         */
        final ProgressTracker progress = new ProgressTracker();
        
        /**
         * Guards committed, so cancel and markCommitted cannot interleave.
         */
        private final Object lock = new Object();
        
        final NetworkTaskManager.TaskPriority priority;
        
        private final DownloadTask.Key key;
        
        private final DownloadStateMonitor monitor;
        
        final LookMetadata metadata;
        
        /**
         * Built from the metadata's download URL; it also takes part in locating the temporary zip
         * path, so the cleanup step can find the same file again.
         */
        private final URI downloadUri;
        
        private final int sizeLimit;
        
        /**
         * When false the chain still commits and returns the folder, but insertLookToDb is
         * skipped.
         */
        private final boolean saveToDb;
        
        /**
         * When true the unzipped content is moved into the files folder and removed again on
         * failure; when false the temporary unzip folder is returned by processZip and deleted
         * right after parsing.
         */
        private final boolean moveFiles;
        
        final boolean forceDownload;
        
        final DownloadCacheStrategy cacheStrategy;
        
        final Configuration.ImageSource imageSource;
        
        final DownloadTaskCancelable cancelable;
        
        /**
         * Set once, under lock, by markCommitted; from then on cancel returns false.
         */
        private boolean committed;
        
        /**
         * Written once in the commit step, immediately before insertLookToDb reads it.
         */
        private volatile MakeupDownloadResult result;
        
        /**
         * Assigned only when this handle downloads the zip itself; it stays null for a given zip
         * or a full download, and while null the non-full progress reads 0.
         */
        volatile DownloadTask task;
        
        /**
         * Selects the start branch: a full download with this set parses the look metadata instead
         * of a zip. It also decides how reference elements are written to the database.
         */
        private final boolean loadSkuSet;
        
        /**
         * Null turns off both preload checks; otherwise the fun sticker and every component id
         * must be present in this set or the chain fails.
         */
        private Set<String> preloadedIds;
        
        /**
         * Non-null when the caller supplied the archive; then the zip branch performs no zip
         * download and no SKU or component fetch.
         */
        private final File zipFile;
        
        /**
         * Turns on progress publishing and keeps reference-element components in the component
         * download.
         */
        final boolean fullDownload;
        
        /**
         * Full-download only: reuses stored image rows for the thumbnail URL and skips every other
         * fetch in that branch.
         */
        private final boolean useDbThumbnail;
        
        /**
         * A zip that this handle downloaded itself is deleted once unzipped; a given zip stays.
         */
        final boolean deleteFilesOnSuccess;
        
        /**
         * Copies the builder's options. The metadata check throws before the URI is built, so
         * downloadUri is never parsed from a missing URL, and the handle is never started when it
         * throws.
         */
        MakeupDownloadHandle(DefaultDownloadTasks builder)
        {
            super(builder.key, builder.filesFolder);
            metadata = builder.metadata;
            priority = builder.priority;
            key = builder.key;
            monitor = builder.monitor;
            if (LookMetadata.isInvalid(builder.metadata))
            {
                throw new IllegalArgumentException("Didn't provide metadata, or uri for download");
            }
            downloadUri = URI.create(builder.metadata.getDownloadUrl());
            sizeLimit = builder.sizeLimit;
            saveToDb = builder.saveToDb;
            moveFiles = builder.moveFiles;
            forceDownload = builder.forceDownload;
            cacheStrategy = builder.cacheStrategy;
            imageSource = builder.imageSource;
            cancelable = builder.cancelable;
            loadSkuSet = builder.loadSkuSet;
            preloadedIds = builder.preloadedIds;
            zipFile = builder.zipFile;
            fullDownload = builder.fullDownload;
            useDbThumbnail = builder.useDbThumbnail;
            deleteFilesOnSuccess = zipFile == null;
        }
        
        /**
         * Unzips the archive into a sibling folder named after the files folder plus "_temp". When
         * moveFiles is set, the content is renamed into place if the target is absent, or copied
         * over an existing target. If moving fails, both folders are removed and the error is
         * rethrown; on success only the temporary folder is removed. The callback receives this
         * handle and the local zip once the unzip chain settles.
         */
        private FluentFuture<File> processZip(FluentFuture<File> zipFuture)
        {
            // The unzip reads from zipFuture itself, which has already completed at this point, so
            // localZipFile and the unzip source are the same archive.
            return zipFuture.transformAsync(localZipFile -> FluentFuture.from(FileDownloader.transformToUnzipFuture(zipFuture, new File(getFile().getAbsolutePath() + "_temp")))
                                                                        .transform(lookContent -> {
                                                                            Objects.requireNonNull(lookContent);
                                                                            File lookFolder = getFile();
                                                                            // Without moving, the caller parses the temporary
                                                                            // folder and then deletes it.
                                                                            if (!moveFiles)
                                                                            {
                                                                                return lookContent;
                                                                            }
                                                                            try
                                                                            {
                                                                                // A rename needs an absent target; an existing
                                                                                // folder gets the content copied into it instead.
                                                                                if (!lookFolder.exists())
                                                                                {
                                                                                    if (!lookContent.renameTo(lookFolder))
                                                                                    {
                                                                                        throw new IOException("Can't rename src=\"" + lookContent + "\" to dst=\"" + lookFolder + "\"");
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    FileUtils.copy(lookContent, lookFolder);
                                                                                }
                                                                            }
                                                                            catch (Throwable t)
                                                                            {
                                                                                // The finally removes the temporary folder even if
                                                                                // clearing the target throws, and the rethrow fails
                                                                                // the whole chain.
                                                                                try
                                                                                {
                                                                                    FileUtils.deleteRecursive(lookFolder);
                                                                                    throw Unchecked.of(t);
                                                                                }
                                                                                finally
                                                                                {
                                                                                    FileUtils.deleteRecursive(lookContent);
                                                                                }
                                                                            }
                                                                            // After a copy this drops the temporary copy; after
                                                                            // a rename nothing is left at that path any more.
                                                                            FileUtils.deleteRecursive(lookContent);
                                                                            return lookFolder;
                                                                        })
                                                                        .addCallback(new DeleteFilesCallback(this, localZipFile), CallingThread.ANY));
        }
        
        /**
         * Passes the metadata through unless preloadedIds is set and the look names a fun sticker
         * absent from it. The exception is thrown directly from the function given to
         * transformAsync rather than returned as a failed future.
         */
        private ListenableFuture<LookMetadata> checkPreloadedFunSticker(final LookMetadata meta)
        {
            if (preloadedIds == null || TextUtils.isEmpty(meta.getFunStickerGuid()))
            {
                return Futures.immediateFuture(meta);
            }
            if (!preloadedIds.contains(meta.getFunStickerGuid()))
            {
                final String error = "no fun sticker \"" + meta.getFunStickerGuid() + "\" for look \"" + meta.getLookGuid() + "\"";
                Log.e(TAG, "preload look lack of fun sticker item id=" + meta.getFunStickerGuid() + " look guid=" + meta.getLookGuid());
                throw new FunStickerNotFoundException(error);
            }
            return Futures.immediateFuture(meta);
        }
        
        /**
         * Checks every component id against preloadedIds and logs each missing one before failing,
         * so the log lists all gaps rather than just the first. A null set or an empty component
         * map passes unchanged.
         */
        private ListenableFuture<TemplateResult> checkPreloadedComponents(final TemplateResult result)
        {
            if (preloadedIds == null || result.getComponents().isEmpty())
            {
                return Futures.immediateFuture(result);
            }
            boolean allFound = true;
            for (TemplateUtils.DownloadComponent component : result.getComponents().values())
            {
                if (!preloadedIds.contains(component.getId()))
                {
                    Log.e(TAG, "preload look lack of download component item id=" + component.getId() + " look guid=" + metadata.getLookGuid());
                    allFound = false;
                }
            }
            if (!allFound)
            {
                throw new IdSystemDataNotFoundException("preload look failed, guid=" + metadata.getLookGuid());
            }
            return Futures.immediateFuture(result);
        }
        
        /**
         * Starts every remaining fetch at once and returns a future that completes when all
         * succeed; a single failure fails the result. The number of futures becomes the inner-file
         * total, and FinishCallback on each one reports completions. The parser, when given,
         * supplies per-pattern resource files; the zip branch of start passes null, so that branch
         * downloads no resources.
         */
        private ListenableFuture<MakeupDownloadResult> downloadAllComponents(final TemplateResult template, MakeupParser parser)
        {
            // Keyed by pattern, then by resource; empty when there is no parser.
            final Map<String, Map<String, ResourceDownloadSpec>> lookFileMap = parser != null ?
                parser.buildPatternFileMap(metadata) :
                Collections.emptyMap();
            
            // Nothing to fetch: returns the folder at once without setting the inner-file total,
            // which stays -1 and so adds 0 to full progress.
            if (template.getComponents().isEmpty() && template.getData().zipComponents.isEmpty() && !hasCategory() && lookFileMap.isEmpty())
            {
                return Futures.immediateFuture(new MakeupDownloadResult(template, getFile()));
            }
            
            final Collection<ListenableFuture<?>> futures = new ArrayList<>();
            // A copy, so removing reference elements below leaves the template's own map intact
            // for insertLookToDb, which later saves it.
            final Map<String, TemplateUtils.DownloadComponent> componentMap = new HashMap<>(template.getComponents());
            
            // Partial downloads leave reference-element components out; full downloads fetch them
            // as well.
            if (!fullDownload)
            {
                for (LookMetadata.ReferenceElement el : metadata.getReferenceElements())
                {
                    componentMap.remove(el.id);
                }
            }
            
            for (final TemplateUtils.DownloadComponent component : componentMap.values())
            {
                final String lookGuid = metadata.getLookGuid();
                
                // Bridges the Rx single into a future so it can join allAsList below; a failure is
                // logged and set as this future's exception.
                final SettableFuture<?> componentFuture = SettableFuture.create();
                ApplyEffectUtility.registerDisposableLater(
                    ComponentDownloader.getDownloadIdSystemSingle(Collections.singleton(component),
                        lookGuid,
                        priority,
                        cancelable).subscribe(list -> componentFuture.set(null), e -> {
                        Log.e(TAG, "download by id system JSON failed", e);
                        componentFuture.setException(e);
                    }));
                futures.add(componentFuture);
            }
            
            // Zip-packaged components complete without a value, hence the success callback that
            // takes no argument.
            for (final SkuDataForProtocol.DownloadComponent component : template.getData().zipComponents.values())
            {
                final String lookGuid = metadata.getLookGuid();
                
                final SettableFuture<?> componentFuture = SettableFuture.create();
                ApplyEffectUtility.registerDisposableLater(
                    // download each component with id system zip
                    component.download(lookGuid,
                        priority,
                        cancelable).subscribe(
                        () -> componentFuture.set(null), e -> {
                            Log.e(TAG, "download by id system ZIP failed", e);
                            componentFuture.setException(e);
                        }));
                futures.add(componentFuture);
            }
            
            // Download thumbnails of look.
            if (hasCategory())
            {
                // Only the first look type and the first pattern whose guid equals the look guid
                // get the thumbnail, each written to its own thumbnail path.
                for (final LookType lookType : template.getLooks())
                {
                    if (metadata.getLookGuid().equals(lookType.getGuid()))
                    {
                        futures.add(downloadThumbnail(metadata.getThumbnailUrl(), metadata.getLookGuid(), lookType.getThumbnailPath(), cancelable));
                        break;
                    }
                }
                for (final PatternEntry patternEntry : template.getPatterns())
                {
                    if (metadata.getLookGuid().equals(patternEntry.getGuid()))
                    {
                        futures.add(downloadThumbnail(metadata.getThumbnailUrl(), metadata.getLookGuid(), patternEntry.getThumbnailPath(), cancelable));
                        break;
                    }
                }
            }
            
            if (parser != null)
            {
                addResourceDownloads(template, parser, lookFileMap, futures);
            }
            
            // Example: two id-system components, one zip component, one thumbnail and three
            // resources give 2 + 1 + 1 + 3 + 1 = 8, the last one being the eye-contact step added
            // by addResourceDownloads.
            progress.setInnerFilesAmount(futures.size());
            
            // One callback instance is shared by all futures.
            final FinishCallback callback = new FinishCallback(this);
            for (final ListenableFuture<?> future : futures)
            {
                MoreFutures.addCallback(future, callback);
            }
            
            // allAsList fails as soon as any input fails; the per-future values are discarded and
            // only the template and folder are kept.
            return FluentFuture.from(Futures.<Object>allAsList(futures))
                               .transform(files -> new MakeupDownloadResult(template, getFile()));
        }
        
        /**
         * Downloads to a per-guid file under the download folder's tmp directory, then moves it to
         * destinationPath by rename. Cancellation is checked only once, before the download
         * starts.
         */
        private static ListenableFuture<File> downloadThumbnail(String url,
            String guid,
            String destinationPath,
            DownloadTaskCancelable cancelable)
        {
            // mkdirs on an existing folder does nothing, so this only makes sure the tmp directory
            // is there before the download writes into it.
            new File(DownloadFolderHelper.getDownloadFolderPath() + "/tmp/").mkdirs();
            cancelable.throwIfCanceled();
            final DownloadHandle handle =
                new DownloadTaskHelper.FileDownloader().setURI(URI.create(url)).setDestination(new File(DownloadFolderHelper.getDownloadFolderPath() + "/tmp/"
                        + guid)).setMonitor(DownloadStateMonitors.DEFAULT).setThreadPriority(DownloadPriority.getDownloadPriority()).startDownload(NetworkTaskManagerHolder.get());
            
            final ListenableFuture downloadFuture = handle.toFuture(null);
            // CancelOnFailureCallback receives both the download future and its handle.
            Futures.addCallback(downloadFuture, new CancelOnFailureCallback(downloadFuture, handle), CallingThread.ANY);
            return FluentFuture.from(downloadFuture).transform(report -> {
                // The completed value is cast to CompleteReport to get the written file.
                File tmp = ((DownloadReport.CompleteReport) Objects.requireNonNull(report)).getFile();
                File des = new File(destinationPath);
                // The old thumbnail is removed first because renameTo needs a free destination.
                if (des.exists())
                {
                    FileUtils.deleteRecursive(des);
                }
                boolean success = tmp.renameTo(des);
                // After a successful rename tmp no longer exists; after a failed one this removes
                // the leftover download before the error is thrown.
                FileUtils.deleteRecursive(tmp);
                if (!success)
                {
                    throw new RuntimeException("Failed to rename look thumbnail file");
                }
                return des;
            });
        }
        
        /**
         * Returns a Callable, so the SKU total is recorded now but the requests run only when
         * call() is invoked; the full branch invokes it after downloadAllComponents succeeds. Each
         * SKU goes through useSkuByCacheStrategy; a failed SKU is logged and replaced by its guid,
         * so one bad SKU never fails the batch and still counts toward progress.
         */
        private Callable<ListenableFuture<TemplateResult>> downloadSkus(final TemplateResult template, final Configuration.ImageSource imageSource)
        {
            final SettableFuture<TemplateResult> innerFuture = SettableFuture.create();
            
            // sku guid may be an empty string
            final Collection<String> skuGuids = Collections2.filter(template.getData().skuGuids, skuGuid -> !TextUtils.isEmpty(skuGuid));
            
            // Example: guids "a", "" and "b" leave two after the filter, so the SKU total is 2.
            progress.setSkuAmount(skuGuids.size());
            
            return () -> {
                // flatMapSingle lets the SKU requests overlap; toList waits for all of them before
                // the inner future is completed with the unchanged template.
                ApplyEffectUtility.registerDisposableLater(
                    Observable.fromIterable(skuGuids).flatMapSingle(
                        skuGuid -> ApplyEffectUtility.useSkuByCacheStrategy(skuGuid,
                            cacheStrategy,
                            imageSource,
                            cancelable,
                            priority,
                            false,
                            null).map(Sku::getSkuGuid).onErrorReturn(t -> {
                            Log.e(TAG, "download sku failed, GUID=" + skuGuid, t);
                            return skuGuid;
                        }).doOnSuccess(sku -> progress.onSkuDownloaded()))
                              .toList()
                              .subscribe(skuGuids1 -> {
                                      Log.d(TAG, "download succeed");
                                      innerFuture.set(template);
                                  }
                                  
                                  , e -> {
                                      // Reached only if the stream itself fails, since per-SKU
                                      // errors were already turned into values.
                                      Log.e(TAG, "download sku task failed", e);
                                      innerFuture.setException(e);
                                  }));
                return innerFuture;
            };
        }
        
        /**
         * Starts one download per resource spec right away and adds each file future to futures.
         * It then adds one more future that, after all of them finish, runs the parser's
         * eye-contact processing on the template data with the merged file map.
         */
        private void addResourceDownloads(final TemplateResult template,
            MakeupParser parser,
            final Map<String, Map<String, ResourceDownloadSpec>> lookFileMap,
            final Collection<ListenableFuture<?>> futures)
        {
            List<ListenableFuture<File>> futureList = new ArrayList<>();
            // All patterns are flattened into one map; a resource key present in several patterns
            // keeps the value put last.
            Map<String, ResourceDownloadSpec> patternFileMap = new ConcurrentHashMap<>();
            
            for (Map.Entry<String, Map<String, ResourceDownloadSpec>> pattern : lookFileMap.entrySet())
            {
                patternFileMap.putAll(pattern.getValue());
                for (ResourceDownloadSpec resourceSpec : pattern.getValue().values())
                {
                    // Each downloader is built from the pattern key and this handle's priority,
                    // and started on the shared network manager.
                    final DownloadHandle resourceHandle = ResourceDownloadSpec.createDownloader(pattern.getKey(), resourceSpec, priority)
                                                                              .startDownload(NetworkTaskManagerHolder.get());
                    
                    final ListenableFuture resourceFuture = resourceHandle.toFuture(null);
                    
                    futureList.add(FluentFuture.from(resourceFuture).transform(report -> ((DownloadReport.CompleteReport) Objects.requireNonNull(report)).getFile()));
                    
                }
            }
            
            // With no resources nothing is added, not even the eye-contact step, so the inner-file
            // count is unaffected.
            if (!futureList.isEmpty())
            {
                futures.addAll(futureList);
                futures.add(FluentFuture.from(Futures.allAsList(futureList)).transform(lists -> {
                    parser.processEyeContact(template.getData(),
                        new DownloadContext(patternFileMap));
                    // The aggregate's value is just the first file; only its completion matters to
                    // the caller.
                    return Objects.requireNonNull(lists).get(0);
                }));
            }
        }
        
        /**
         * A non-empty thumbnail URL marks a look with a category, which enables thumbnail fetching
         * in downloadAllComponents.
         */
        private boolean hasCategory()
        {
            return !TextUtils.isEmpty(metadata.getThumbnailUrl());
        }
        
        /**
         * Can return null; start then fails with an IOException, and the cleanup step skips the
         * zip deletion.
         */
        private File getTempZipFile()
        {
            return DownloadFolderHelper.getTempDownloadFileNoThrow(metadata.getGuid(), downloadUri);
        }
        
        /**
         * Writes the committed result in one transaction: the usage row and look type, the
         * template content, the reference elements or an empty item row, the id-system records,
         * then the image rows. monitor.onAvailable runs only after the transaction call returns.
         */
        final void insertLookToDb()
        {
            final MakeupDownloadResult result = this.result;
            
            SQLiteDatabase database = YMKDatabase.getWritableDatabase();
            
            DBUtility.runInTransaction(database, () -> {
                // save look type
                List<LookType> lookTypes = result.templates.getLookTypes();
                
                if (!MoreCollections.isEmpty(lookTypes))
                {
                    // The usage type comes from the first look type's category: nail, jewelry,
                    // otherwise makeup. The recorded size is the files folder's size at this
                    // moment.
                    LookType lookType = lookTypes.get(0);
                    long dirSize = FileUtils.getDirSize(getFile());
                    IdUsageDao.Type type = LookType.LookCategory.NAIL.value.equals(lookType.getCategory())
                        ? IdUsageDao.Type.NAIL_LOOK
                        : LookType.LookCategory.JEWELRY.value.equals(lookType.getCategory()) ? IdUsageDao.Type.JEWELRY_LOOK : IdUsageDao.Type.MAKEUP_LOOK;
                    IdUsageDao.addOrUpdate(database,
                        IdUsageDao.Row.create(lookType.getGuid(),
                            type,
                            getFile().getAbsolutePath(),
                            dirSize));
                    // Replaced before saveTemplate below, so the saved look type carries the fun
                    // sticker guid from the metadata.
                    lookTypes.set(0,
                        new LookType.Builder(lookType).setFunStickerGuid(this.metadata.getFunStickerGuid()).build());
                }
                
                // save template content
                TemplateUtils.saveTemplate(result.templates);
                
                // save look reference element
                if (loadSkuSet)
                {
                    // Each reference element becomes a row linking its id to the look guid; all
                    // rows are prepared before any is written.
                    if (!metadata.getReferenceElements().isEmpty())
                    {
                        Iterable<ReferenceElementInfo> lookStyles = Lists.transform(metadata.getReferenceElements(),
                            input -> new ReferenceElementInfo(Objects.requireNonNull(input).id, metadata.getLookGuid()));
                        
                        ImmutableList.Builder<ReferenceElementInfo> infos = ImmutableList.builder();
                        for (ReferenceElementInfo lookStyle : lookStyles)
                        {
                            infos.add(MakeupItemDao.prepare(lookStyle));
                        }
                        
                        for (ReferenceElementInfo info : infos.build())
                        {
                            MakeupItemDao.insertOrUpdate(YMKDatabase.getWritableDatabase(), info);
                        }
                    }
                }
                else
                {
                    // Without a SKU set, one row keyed by the metadata guid with no elements is
                    // written instead.
                    ReferenceElementInfo info =
                        MakeupItemDao.prepare(new ReferenceElementInfo(metadata.getGuid(),
                            Collections.emptyList()));
                    MakeupItemDao.insertOrUpdate(YMKDatabase.getWritableDatabase(), info);
                }
                
                // save id_system data
                for (TemplateUtils.DownloadComponent component : result.templates.getComponents().values())
                {
                    // Only ID_SYSTEM components are recorded, each linked to the metadata guid;
                    // this includes those the zip branch adds from guids IdSystemDao already
                    // knows.
                    if (component.getType() == TemplateUtils.DownloadComponent.ComponentType.ID_SYSTEM)
                    {
                        IdSystemDao.insert(database, new TemplateRecord(component.getId(), metadata.getGuid(), 0L));
                    }
                }
                // The fun sticker is recorded the same way when the look names one.
                if (!TextUtils.isEmpty(metadata.getFunStickerGuid()))
                {
                    IdSystemDao.insert(database, new TemplateRecord(metadata.getFunStickerGuid(), metadata.getGuid(), 0L));
                }
                
                // save description image(thumbnail)
                DownloadImageDao.INSTANCE.insertOrReplace(database, result.images);
            });
            monitor.onAvailable();
        }
        
        /**
         * Called in the commit step before the result is stored. If cancellation already happened
         * it throws SkipCallbackException and the chain falls into cleanup; once it returns,
         * cancel can no longer succeed.
         */
        final void markCommitted()
        {
            synchronized (lock)
            {
                checkNotCancelled();
                committed = true;
            }
        }
        
        /**
         * Progress is split into fixed shares: 0.32 for SKUs, 0.2 granted up front, 0.24 for inner
         * files and 0.24 for background, adding up to 1. Totals start at -1, so a part whose total
         * was never set contributes nothing.
         */
        final class ProgressTracker
        {
            /**
             * Set to the enclosing handle in the instance initializer below.
             */
            private MakeupDownloadHandle handle;
            
            private volatile int skuAmount = -1;
            
            private volatile int innerFilesAmount = -1;
            
            private volatile int backgroundAmount = -1;
            
            private final AtomicInteger skuDownloaded = new AtomicInteger();
            
            private final AtomicInteger innerFilesDownloaded = new AtomicInteger();
            
            private final AtomicInteger backgroundDownloaded = new AtomicInteger();
            
            {
                handle = MakeupDownloadHandle.this;
            }
            
            /**
             * Non-full handles publish nothing here; their progress comes from the zip task's own
             * callback when there is one.
             */
            private void publish()
            {
                if (handle.fullDownload)
                    handle.publishProgress(getProgress());
            }
            
            final void onSkuDownloaded()
            {
                skuDownloaded.incrementAndGet();
                publish();
            }
            
            /**
             * Negative totals are rejected, so -1 can only come from the initial value.
             */
            final void setSkuAmount(int skuAmount)
            {
                if (skuAmount < 0)
                {
                    throw new IllegalArgumentException("skuAmount can not be negative!");
                }
                this.skuAmount = skuAmount;
            }
            
            final void onInnerFileDownloaded()
            {
                innerFilesDownloaded.incrementAndGet();
                publish();
            }
            
            final void setInnerFilesAmount(int innerFilesAmount)
            {
                if (innerFilesAmount < 0)
                {
                    throw new IllegalArgumentException("innerFilesAmount can not be negative!");
                }
                this.innerFilesAmount = innerFilesAmount;
            }
            
            final void onBackgroundDownloaded()
            {
                backgroundDownloaded.incrementAndGet();
                publish();
            }
            
            final void setBackgroundAmount(int backgroundAmount)
            {
                this.backgroundAmount = 1;
            }
            
            /**
             * Example: 4 SKUs with 2 done, 3 of 3 inner files and background unset give 0.32 * 0.5
             * + 0.2 + 0.24 + 0 = 0.6. A total of 0 with 0 done passes the equality test and counts
             * as 1, so there is no division by zero. Non-full handles report the zip task's
             * progress, or 0 before it exists.
             */
            final double getProgress()
            {
                if (handle.fullDownload)
                {
                    return 0.32000000000000006 * (skuAmount < 0 ?
                        0 :
                        skuDownloaded.get() == skuAmount ?
                            1 :
                            (double) skuDownloaded.get() / skuAmount) + 0.2 + 0.24 * (innerFilesAmount < 0 ?
                        0 :
                        innerFilesDownloaded.get() == innerFilesAmount ?
                            1 :
                            (double) innerFilesDownloaded.get() / innerFilesAmount) + 0.24 * (backgroundAmount < 0 ?
                        0 :
                        backgroundDownloaded.get() == backgroundAmount ?
                            1 :
                            (double) backgroundDownloaded.get() / backgroundAmount);
                }
                if (handle.task != null)
                {
                    return handle.task.getProgress();
                }
                return 0;
            }
            
            @Override
            public final String toString()
            {
                // Background counters are left out of this text.
                return "sku progress=" + skuDownloaded + "/" + skuAmount + ", inner files progress=" + innerFilesDownloaded + "/" + innerFilesAmount;
            }
        }
        
        /**
         * Throws SkipCallbackException for a cancelled handle; markCommitted relies on this to
         * stop the commit.
         */
        final void checkNotCancelled()
        {
            if (isCancelled())
            {
                throw new SkipCallbackException("Future had been cancelled.");
            }
        }
        
        /**
         * Checked under the same lock as markCommitted: before commit the base cancel runs; after
         * it false is returned and the base state is left untouched.
         */
        @Override
        public boolean cancel()
        {
            synchronized (lock)
            {
                if (!committed)
                {
                    return super.cancel();
                }
                return false;
            }
        }
        
        /**
         * Delegates to the tracker, which covers both the full-download and the zip-task case.
         */
        @Override
        public double getProgress()
        {
            return progress.getProgress();
        }
        
        /**
         * Builds one of two chains and binds it to the handle's future. Without a full SKU-set
         * download, a zip (given or fetched) is unzipped and parsed on EXECUTOR, and a fetched zip
         * is followed by SKUs and components. A full download with a SKU set parses the look
         * metadata itself and fetches thumbnail, background, components and SKUs. Both end in the
         * commit step, and any failure runs cleanup before rethrowing.
         */
        @Override
        public void start(final NetworkTaskManager manager)
        {
            final SettableFuture<File> future = getFuture();
            
            final ListenableFuture<MakeupDownloadResult> templateFuture;
            if (!fullDownload || !loadSkuSet)
            {
                // A given zip skips every network step in this branch.
                final boolean hasZipFile = zipFile != null;
                
                templateFuture = FluentFuture
                    .from(Futures.immediateFuture(metadata))
                    .transformAsync(this::checkPreloadedFunSticker)
                    .transformAsync(template -> {
                                        if (hasZipFile)
                                        {
                                            // Wraps the given file in a completed future so
                                            // processZip can be reused unchanged.
                                            return FluentFuture.from(Futures.immediateFuture(Objects.requireNonNull(zipFile,
                                                "zipFile can't be null"))).compose(this::processZip);
                                        }
                                        else
                                        {
                                            final URI uri = downloadUri;
                                            final File file = getTempZipFile();
                                            // No usable temporary path: the chain fails before any
                                            // task is created.
                                            if (file == null)
                                            {
                                                return Futures.immediateFailedFuture(new IOException("Create zip file failed"));
                                            }
                                            
                                            // The task gets the caller's key and monitor, and its
                                            // progress reports are forwarded as this handle's
                                            // progress.
                                            this.task = new DownloadTask.Builder(uri, file).setPriority(priority).setThreadPriority(DownloadPriority.getDownloadPriority())
                                                                                           .setKey(key)
                                                                                           .setMonitor(monitor).build();
                                            task.addProgressCallback(report -> publishProgress(report));
                                            
                                            // Checked after the task is built but before it is
                                            // queued, so an earlier cancel stops the chain before
                                            // the download starts.
                                            cancelable.throwIfCanceled();
                                            return FluentFuture.from(NetworkTaskManagerHolder.get().downloadFuture(task)).compose(this::processZip);
                                            
                                        }
                                    }
                    )
                    .transformAsync(file -> {
                        final File lookFolder = Objects.requireNonNull(file);
                        // Runs on EXECUTOR; the template file is read from the unzipped folder.
                        TemplateResult template = TemplateUtils.parseTemplate(IO.makeDirPrefix(lookFolder.getAbsolutePath()), "makeup_template.xml", YMKPrimitiveData.SourceType.DOWNLOAD, Objects.requireNonNull(metadata), null);
                        // With moveFiles off, the folder is the temporary unzip output, which is
                        // no longer needed once parsed.
                        if (!moveFiles)
                        {
                            FileUtils.deleteRecursive(lookFolder);
                        }
                        // Parse errors come back inside the result, so they are turned into a
                        // failed future here.
                        if (template.getError() != null)
                        {
                            return Futures.immediateFailedFuture(template.getError());
                        }
                        return Futures.immediateFuture(template);
                    }, EXECUTOR)
                    .transformAsync(result -> hasZipFile ?
                        Futures.immediateFuture(result) : downloadSkus(Objects.requireNonNull(result), imageSource).call())
                    .transformAsync(result -> hasZipFile ?
                        Futures.immediateFuture(new MakeupDownloadResult(result, getFile())) : downloadAllComponents(Objects.requireNonNull(result), null))
                    .transform(result -> {
                        // For a given zip, every pattern and template guid that IdSystemDao
                        // already knows is added as an ID_SYSTEM component, so insertLookToDb
                        // records it for this look. blockingAwait runs those lookups on the
                        // current thread before the result passes on.
                        if (hasZipFile)
                        {
                            TemplateResult templates = Objects.requireNonNull(result).templates;
                            Map<String, TemplateUtils.DownloadComponent> components = templates.getComponents();
                            Collection<PatternEntry> patternEntries = templates.getData().patterns;
                            Collection<TemplateEntry> templateEntires = templates.getData().templates;
                            Observable
                                .concatArray(
                                    Observable.fromIterable(patternEntries).map(PatternEntry::getGuid),
                                    Observable.fromIterable(templateEntires).map(TemplateEntry::getGuid))
                                .filter(id1 -> IdSystemDao.exists(YMKDatabase.getReadableDatabase(), id1))
                                .doOnNext(id -> components.put(id,
                                    new TemplateUtils.DownloadComponent(id, TemplateUtils.DownloadComponent.ComponentType.ID_SYSTEM, BeautyMode.UNDEFINED, YMKPrimitiveData.SourceType.DOWNLOAD)))
                                .ignoreElements()
                                .blockingAwait();
                        }
                        
                        return result;
                    });
            }
            else
            {
                // Second branch, reached only for fullDownload together with loadSkuSet.
                templateFuture = FluentFuture
                    .from(Futures.immediateFuture(metadata))
                    .transformAsync(this::checkPreloadedFunSticker)
                    .transformAsync(lookMetadata -> {
                    final LookMetadata meta = Objects.requireNonNull(lookMetadata);
                    Threads.assertWorkerThread();
                    // The look's own parser builds the template data from the metadata on
                    // EXECUTOR; an absent result becomes a DataFormatException.
                    Optional<TemplateBuilder> optional =
                        meta.getParser().toProcessData(meta, YMKPrimitiveData.SourceType.DOWNLOAD);
                    if (optional.isPresent())
                    {
                        return Futures.immediateFuture(new TemplateResult(optional.get()));
                    }
                    return Futures.immediateFailedFuture(new DataFormatException("[getProcessResult] parse zip info failed."));
                }, EXECUTOR)
                .transformAsync(this::checkPreloadedComponents)
                .transformAsync(template -> {
                    // Reuses image rows already stored for the thumbnail URL instead of
                    // downloading. The template's metadata is the look's.
                    if (useDbThumbnail)
                    {
                        final String url1 = Objects.requireNonNull(template).getData().metadata.getThumbnailUrl();
                        final List<DownloadImageInfo> images = DownloadImageDao.INSTANCE.getByUrl(
                            YMKDatabase.getReadableDatabase(),
                            url1);
                        return Futures.immediateFuture(new MakeupDownloadResult(template, images, getFile()));
                    }
                    else
                    {
                        // download look thumbnail
                        final String url = Objects.requireNonNull(template).getData().metadata.getThumbnailUrl();
                        // The builder is finished later by downloadLookThumbnail, which sets path
                        // and size before its future succeeds, so build() after allAsList sees
                        // them. With a non-file image source no thumbnail is fetched and the row
                        // has no path or size.
                        Pair<String, DownloadImageInfo.Builder> pair = Pair.create(url,
                            new DownloadImageInfo.Builder().setUrl(url).setReferenceId(template.getData().metadata.getGuid()).setType(DownloadImageDao.Type.LOOK));
                        final ListenableFuture<File> lookThumbnailFuture;
                        if (imageSource == Configuration.ImageSource.FILE)
                        {
                            Log.d(TAG, "downloadLookThumbnail url: " + pair.first);
                            lookThumbnailFuture = downloadLookThumbnail(pair.first, pair.second);
                        }
                        else
                        {
                            lookThumbnailFuture = Futures.immediateFuture(null);
                        }
                        // download skus
                        final Callable<ListenableFuture<TemplateResult>> skuFutureCall = downloadSkus(Objects.requireNonNull(template), imageSource);
                        // download background
                        final ListenableFuture<TemplateResult> backgroundFuture = downloadBackground(Objects.requireNonNull(template));
                        // download look related items
                        final ListenableFuture<MakeupDownloadResult> allItemFuture = FluentFuture
                            .from(Futures.allAsList(lookThumbnailFuture,
                                backgroundFuture,
                                Futures.transformAsync(downloadAllComponents(Objects.requireNonNull(template), metadata.getParser()),
                                    result -> skuFutureCall.call(),
                                    CallingThread.ANY)
                            ))
                            .transform(ignored -> new MakeupDownloadResult(template, Collections.singletonList(pair.second.build()), getFile()));
                        return allItemFuture;
                    }
                });
            }
            
            // Commit: markCommitted runs first so a late cancel is refused, then the result is
            // stored for insertLookToDb. The handle's value is the folder held in the result.
            final ListenableFuture<File> commitTemplateFuture = FluentFuture
                .from(templateFuture)
                .transform(result -> {
                    Objects.requireNonNull(result);
                    markCommitted();
                    this.result = result;
                    if (saveToDb)
                    {
                        insertLookToDb();
                    }
                    return result.file;
                });
            
            
            // Cleanup on any failure, including the cancellation thrown by markCommitted: the
            // temporary zip is removed, the files folder is removed when moveFiles is set, and the
            // original error is rethrown so the future still fails.
            future.setFuture(FluentFuture.from(commitTemplateFuture).catching(Throwable.class, (Throwable t) -> {
                // clear cache files on failure or cancellation
                File zipFile = getTempZipFile();
                if (zipFile != null)
                {
                    try
                    {
                        FileUtils.deleteRecursive(zipFile);
                    }
                    catch (Throwable t1)
                    {
                        Log.d(TAG, "delete zip file failed. zipFile=" + zipFile, t);
                    }
                }
                if (moveFiles)
                {
                    File folder = getFile();
                    if (folder != null)
                    {
                        try
                        {
                            FileUtils.deleteRecursive(folder);
                        }
                        catch (Throwable t1)
                        {
                            Log.d(TAG, "delete folder failed. folder=" + folder, t);
                        }
                    }
                }
                throw Unchecked.of(t);
            }));
        }
        
        /**
         * Downloads a single image and takes the first file. On success it fills the builder's
         * path and size before completing the future, which the caller's later build() depends on.
         */
        private ListenableFuture<File> downloadLookThumbnail(String url, DownloadImageInfo.Builder builder)
        {
            SettableFuture<File> future = SettableFuture.create();
            ApplyEffectUtility.registerDisposableLater(
                DownloadImageHelper.getDownloadImageObservable(Collections.singleton(new DownloadImageHelper.DownloadComponent(url)),
                    priority,
                    cancelable)
                                   .map(files -> files.get(0))
                                   .subscribe(file -> {
                                           builder.setPath(file.getAbsolutePath());
                                           builder.setSize(file.length());
                                           Log.d(TAG, "download succeed");
                                           future.set(file);
                                       }
                                       
                                       , t -> {
                                           Log.e(TAG, "download look thumbnail failed", t);
                                           future.setException(t);
                                       })
            );
            return future;
        }
        
        /**
         * An empty background guid counts as done immediately; otherwise a forced background
         * download completes the future and bumps the background counter. A failure is logged and
         * fails the future without touching the counter.
         */
        private ListenableFuture<TemplateResult> downloadBackground(final TemplateResult template)
        {
            final SettableFuture<TemplateResult> innerFuture = SettableFuture.create();
            final String bgGuid = template.getData().backgroundGuid;
            
            progress.setBackgroundAmount(1);
            
            // may be empty string
            if (TextUtils.isEmpty(bgGuid))
            {
                progress.onBackgroundDownloaded();
                innerFuture.set(template);
                return innerFuture;
            }
            
            ApplyEffectUtility.registerDisposableLater(
                new BackgroundDownloads.BackgroundDownloadBuilder(DownloadKey.Guid.make(bgGuid),
                    bgGuid).setPriority2(priority).forceDownload().build2().toCompletable().subscribe(() -> {
                Log.d(TAG, "download background succeed");
                progress.onBackgroundDownloaded();
                innerFuture.set(template);
            }
                
                , t -> {
                    Log.e(TAG, "download background task failed", t);
                    innerFuture.setException(t);
                })
            );
            
            return innerFuture;
        }
    }
    
    /**
     * Used when the look has reference elements, a fun sticker or a SKU set, and neither a zip nor
     * a full download was asked for. It resolves all ids to makeup items first and leaves the rest
     * to DownloadAllFunction.
     */
    static final class MakeupDownloadTask extends MakeupDownloadHandle
    {
        
        /**
         * Look guid first, then each reference element id, in metadata order.
         */
        private final List<String> ids = new ArrayList<>();
        
        /**
         * Parallel to ids: one sub-task per id, carrying the size declared in the metadata.
         */
        final List<DownloadSubTask> subTasks = new ArrayList<>();
        
        /**
         * The consumer is given this task.
         */
        final Consumer<DownloadReport.ProgressReport> progressConsumer = new ProgressConsumer(this);
        
        /**
         * This field and the three after it hold the same builder values as the like-named parent
         * fields.
         */
        final boolean loadSkuSet;
        
        /**
         * The look guid when a SKU set is loaded, otherwise an empty string.
         */
        final String skuSetKey;
        
        final boolean saveToDb;
        
        final boolean moveFiles;
        
        final boolean forceDownload;
        
        /**
         * Returned by getProgress in place of the tracker; volatile so readers on other threads
         * see the latest value.
         */
        volatile double currentProgress;
        
        /**
         * The look that is saved only when saveExclusive is set (none by default).
         */
        String exclusiveGuid;
        
        boolean exclusive;
        
        boolean saveExclusive;
        
        private MakeupDownloadTask(DefaultDownloadTasks builder)
        {
            super(builder);
            // construct ids
            ids.add(builder.metadata.getLookGuid());
            subTasks.add(new DownloadSubTask(builder.metadata.getLookGuid(), builder.metadata.getSize()));
            for (LookMetadata.ReferenceElement el : builder.metadata.getReferenceElements())
            {
                ids.add(el.id);
                subTasks.add(new DownloadSubTask(el.id, el.size));
            }
            if (builder.isLoadSkuSet())
            {
                loadSkuSet = true;
                skuSetKey = builder.metadata.getLookGuid();
            }
            else
            {
                loadSkuSet = false;
                skuSetKey = "";
            }
            saveToDb = builder.saveToDb;
            moveFiles = builder.moveFiles;
            forceDownload = builder.forceDownload;
        }
        
        @Override
        public final double getProgress()
        {
            return currentProgress;
        }
        
        /**
         * Every sub-download starts again from 0.
         */
        final void beforeDownload()
        {
            for (DownloadSubTask subTask : subTasks)
            {
                subTask.setProgress(0);
            }
            currentProgress = 0;
            publishProgress(0);
        }
        
        /**
         * Pins progress at 1, whatever the sub-task values are.
         */
        final void afterDownload()
        {
            currentProgress = 1;
            publishProgress(1);
        }
        
        /**
         * Requests makeup items in batches of 30 ids, one batch at a time and in order, flattens
         * the batches into one list, and passes it with the manager to DownloadAllFunction. The
         * handle's future gets that result's value or error. Example: 65 ids become batches of 30,
         * 30 and 5.
         */
        @Override
        public final void start(final NetworkTaskManager manager)
        {
            Observable
                .fromIterable(Lists.partition(ids, 30))
                .concatMapSingle(ids -> {
                    NetworkCacheRequests.MakeupItemByGuidsBuilder builder;
                    // A SKU-set download builds its request with the extra flag set.
                    if (loadSkuSet)
                    {
                        builder = new NetworkCacheRequests.MakeupItemByGuidsBuilder(ids, true);
                    }
                    else
                    {
                        builder = new NetworkCacheRequests.MakeupItemByGuidsBuilder(ids);
                    }
                    return builder.setPriority(priority)
                                  .build();
                })
                .flatMapIterable(Functions.identity())
                .toList()
                .flatMap(new DownloadAllFunction(this, manager))
                .subscribe(new ConsumerSingleObserver<>(result -> {
                    getFuture().set(result.getValue());
                }, t -> {
                    getFuture().setException(t);
                }));
        }
        
    }
    
    /**
     * Id, declared size and mutable progress of one item in a MakeupDownloadTask.
     */
    static final class DownloadSubTask
    {
        
        private final String id;
        
        private final long size;
        
        private double progress;
        
        DownloadSubTask(String id, long size)
        {
            this.id = id;
            this.size = size;
            this.progress = 0;
        }
        
        public final double getProgress()
        {
            return progress;
        }
        
        public final void setProgress(double progress)
        {
            this.progress = progress;
        }
        
        public final String getId()
        {
            return id;
        }
        
        public final long getSize()
        {
            return size;
        }
    }
    
    public static final class DefaultDownloadTasks
    {
        private File filesFolder;
        
        private DownloadTask.Key key = DownloadKey.NULL;
        
        private LookMetadata metadata = LookMetadata.EMPTY;
        
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        
        private DownloadStateMonitor monitor = DownloadStateMonitors.DEFAULT;
        
        private int sizeLimit;
        
        /**
         * Defaults: save to the database, move files into place, force download, cache-first SKUs
         * and file images.
         */
        private boolean saveToDb = true;
        
        private boolean moveFiles = true;
        
        private boolean forceDownload = true;
        
        private DownloadCacheStrategy cacheStrategy = DownloadCacheStrategy.CACHE_FIRST;
        
        private Configuration.ImageSource imageSource = Configuration.ImageSource.FILE;
        
        private DownloadTaskCancelable cancelable = DownloadTaskCancelable.NOP;
        
        /**
         * Null by default, which turns off the preload checks.
         */
        private Set<String> preloadedIds;
        
        private boolean loadSkuSet;
        
        private File zipFile;
        
        private boolean fullDownload;
        
        private boolean useDbThumbnail;
        
        /**
         * The size limit is the metadata size narrowed to int, and the files folder comes from the
         * download folder helper for this metadata.
         */
        public static DefaultDownloadTasks forMetadata(LookMetadata metadata)
        {
            DefaultDownloadTasks defaultDownloadTasks = new DefaultDownloadTasks().setMetadata(metadata);
            defaultDownloadTasks.sizeLimit = (int) metadata.getSize();
            return defaultDownloadTasks.setFilesFolder(new File(DownloadFolderHelper.getFilesFolderPath(metadata)));
        }
        
        /**
         * Same as forMetadata plus a required zip file, which makes build choose
         * MakeupDownloadHandle and skip the network steps of its zip branch.
         */
        public static DefaultDownloadTasks forZipFile(LookMetadata metadata, File file)
        {
            DefaultDownloadTasks builder = forMetadata(metadata);
            builder.zipFile = Objects.requireNonNull(file, "lookZipFile can't be null");
            return builder;
        }
        
        private DefaultDownloadTasks setFilesFolder(File filesFolder)
        {
            this.filesFolder = Objects.requireNonNull(filesFolder);
            return this;
        }
        
        private DefaultDownloadTasks setMetadata(LookMetadata metadata)
        {
            this.metadata = Objects.requireNonNull(metadata, "metadata can't be null");
            return this;
        }
        
        public final DefaultDownloadTasks setMonitor(DownloadStateMonitor monitor)
        {
            this.monitor = monitor;
            return this;
        }
        
        public final DefaultDownloadTasks setKey(DownloadTask.Key key)
        {
            this.key = Objects.requireNonNull(key, "key can't be null");
            return this;
        }
        
        public final DefaultDownloadTasks setPriority(NetworkTaskManager.TaskPriority priority)
        {
            this.priority = Objects.requireNonNull(priority, "priority can't be null");
            return this;
        }
        
        public final DefaultDownloadTasks setImageSource(Configuration.ImageSource imageSource)
        {
            this.imageSource = Objects.requireNonNull(imageSource);
            return this;
        }
        
        public final DefaultDownloadTasks setCacheStrategy(DownloadCacheStrategy cacheStrategy)
        {
            this.cacheStrategy = Objects.requireNonNull(cacheStrategy);
            return this;
        }
        
        public final DefaultDownloadTasks setCancelable(DownloadTaskCancelable cancelable)
        {
            // will not throw NPE
            this.cancelable = cancelable == null ? DownloadTaskCancelable.NOP : cancelable;
            return this;
        }
        
        public final DefaultDownloadTasks setPreloadedIds(Set<String> ids)
        {
            this.preloadedIds = ids;
            return this;
        }
        
        public final DefaultDownloadTasks setLoadSkuSet(boolean loadSkuSet)
        {
            this.loadSkuSet = loadSkuSet;
            return this;
        }
        
        public final boolean isLoadSkuSet()
        {
            return this.loadSkuSet;
        }
        
        /**
         * A zip or full download always gets MakeupDownloadHandle; otherwise reference elements, a
         * fun sticker or a SKU set select MakeupDownloadTask, and anything else gets
         * MakeupDownloadHandle. The handle starts before it is registered with the cancelable, and
         * the constructor's metadata check can throw before either happens.
         */
        public final DownloadHandle build()
        {
            MakeupDownloadHandle downloadHandle;
            if (zipFile != null || fullDownload)
            {
                downloadHandle = new MakeupDownloadHandle(this);
            }
            else if (metadata != null
                && (!MoreCollections.isEmpty(metadata.getReferenceElements())
                || !TextUtils.isEmpty(metadata.getFunStickerGuid()) || isLoadSkuSet()))
            {
                downloadHandle = new MakeupDownloadTask(this);
            }
            else
            {
                downloadHandle = new MakeupDownloadHandle(this);
            }
            // Started immediately on the shared network manager.
            downloadHandle.start(NetworkTaskManagerHolder.get());
            cancelable.addDownloadHandles(Collections.singletonList(downloadHandle));
            return downloadHandle;
        }
        
        /**
         * Inverted flag: true turns the database write off.
         */
        public final DefaultDownloadTasks disableSaveToDb(boolean disableSave)
        {
            this.saveToDb = !disableSave;
            return this;
        }
        
        public final DefaultDownloadTasks setMoveFiles(boolean moveFiles)
        {
            this.moveFiles = moveFiles;
            return this;
        }
        
        public final DefaultDownloadTasks setForceDownload(boolean forceDownload)
        {
            this.forceDownload = forceDownload;
            return this;
        }
        
        public final DefaultDownloadTasks setFullDownload(boolean fullDownload)
        {
            this.fullDownload = fullDownload;
            return this;
        }
        
        /**
         * Only has an effect on full downloads with a SKU set.
         */
        public final DefaultDownloadTasks enableDbThumbnail(boolean isEnable)
        {
            this.useDbThumbnail = isEnable;
            return this;
        }
    }
}
