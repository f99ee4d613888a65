/*
 * Fetches item data from the ID system by id, downloads the images and zip files those items
 * reference, and writes the results to the local database. getIdSystemData2 drops ids that are
 * already stored, queries the rest in chunks, and passes the responses to IdSystemResponseHandler
 * and then to IdSystemResultMapper. downloadIdSystemData and getDownloadIdSystemSingle then save
 * what comes back on one shared background thread, so those inserts run one at a time. The add*
 * helpers fill a TemplateBuilder's download maps, keyed by guid. The ID_SYSTEM components they
 * queue are the ones getDownloadIdSystemSingle later fetches, and a shared counter tags each
 * request's log lines.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager;

import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.concurrent.ThreadFactoryBuilder;
import com.renvivel.common.network.DownloadHandle;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.SkuDataForProtocol;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.palette.PaletteDao;
import com.renvivel.perfectlib.ph.template.TemplateEntry;
import com.renvivel.perfectlib.ph.template.ColorSetRecord;
import com.renvivel.perfectlib.ph.template.PatternEntry;
import com.renvivel.perfectlib.ph.template.TemplateRecord;
import com.renvivel.perfectlib.ph.template.TemplateUtils;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.template.attribute.LipItem;
import com.renvivel.perfectlib.ph.template.attribute.PaletteParser;
import com.renvivel.perfectlib.ph.template.attribute.PatternAttributeBuilder;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.io.reactivex.Maybe;
import com.renvivel.thirdparty.io.reactivex.MaybeSource;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.functions.Function;
import com.renvivel.thirdparty.io.reactivex.functions.Predicate;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ComponentDownloader
{
    /**
     * Each entry point takes the next value as its request id, which tags its log lines so the
     * steps of one request can be matched up.
     */
    static final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * A feature whose sku guid maps to one of these modes gets no download component from
     * addIdcZipComponent or addIdSystemComponent.
     */
    static final List<BeautyMode> excludedBeautyModes = ImmutableList.of(BeautyMode.EYE_CONTACT);

    // single worker thread used for the database inserts
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    /**
     * With one core thread and one maximum thread, tasks on this executor run one after another in
     * queue order. The queue has no capacity bound, so a submission is not rejected for lack of
     * room.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, workQueue, new ThreadFactoryBuilder().withName("IdSystemDataHelperInsertDBThread").withPriority(Process.THREAD_PRIORITY_BACKGROUND).build());
    /**
     * Wrapping the executor lets an Rx chain move onto the insert thread with
     * observeOn(scheduler).
     */
    private static final Scheduler scheduler = Schedulers.from(executor);

    static
    {
        // Lets the only thread exit after one idle minute, so no thread stays alive between
        // requests; a new thread is created for the next task.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Resolves ids to template records plus a TemplateResult. Ids that are already stored are
     * filtered out synchronously on the calling thread before any network work starts. If none
     * remain, it completes at once with an empty list and an empty result. The handler and mapper
     * still receive the full ids list, not only the ids that need fetching.
     */
    public static Maybe<Pair<List<TemplateRecord>, TemplateUtils.TemplateResult>> getIdSystemData2(List<String> ids, String sku, BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, float intensity, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable taskCancelable)
    {
        final String categoryCode = TemplateConsts.convertBeautyModeToCategory(beautyMode);
        final int requestId = requestCounter.getAndIncrement();

        Log.d("IdSystemDataHelper", "[#" + requestId + "] #getIdSystemData(); ids.size()=" + ids.size());
        List<String> onlineIds = filterOutDownloadedIds(ids, sku, requestId);

        if (onlineIds.isEmpty())
        {
            return Maybe.just(Pair.create((List<TemplateRecord>) new ArrayList<TemplateRecord>(), new TemplateUtils.TemplateResult()));
        }

        // Ids are sent in chunks of at most 30, and concatMap issues them one at a time in chunk
        // order. For example, 65 ids become requests of 30, 30 and 5, and toList waits for all
        // three before the handler runs. An error in any chunk fails the whole chain.
        return Observable.fromIterable(Lists.partition(onlineIds, 30)).concatMap(idGroup2 -> {
            Log.d("IdSystemDataHelper", "[#" + requestId + "] Factory#GetIdSystemDataBuilder(); idGroup.size()=" + idGroup2.size());
            return new NetworkCacheRequests.IdSystemDataBuilder(idGroup2).setPriority(priority).build().toObservable();
        }).toList().flatMap(new IdSystemResponseHandler(requestId, ids, priority, taskCancelable)).flatMap(new IdSystemResultMapper(taskCancelable, requestId, ids, sku, beautyMode, sourceType, categoryCode, intensity)).toMaybe();
    }

    /**
     * Collects the palette's image sources under the ID system data folder and downloads them. The
     * methods for patterns, shapes and textures below follow the same steps and differ only in
     * which collector builds the map.
     */
    static Observable<Map<String, ResourceDownloadSpec>> downloadPaletteImages(PaletteParser palette, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable taskCancelable)
    {
        int requestId = requestCounter.getAndIncrement();
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #downloadPaletteImages(); begin");
        Map<String, ResourceDownloadSpec> downloadComponentMap = ResourceDownloadSpec.collectPaletteSources(palette, DownloadFolderHelper.getIdSystemDataPath());
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #downloadPaletteImages(); component count=" + downloadComponentMap.size());
        return getDownloadImageObservable2(palette.attr_guid, downloadComponentMap, priority, taskCancelable, requestId);
    }

    /**
     * Same flow as downloadPaletteImages, with the sources taken from the pattern item.
     */
    static Observable<Map<String, ResourceDownloadSpec>> downloadPatternImages(ItemTemplateParser pattern, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable taskCancelable)
    {
        int requestId = requestCounter.getAndIncrement();
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #downloadPatternImages(); begin");
        Map<String, ResourceDownloadSpec> downloadComponentMap = ResourceDownloadSpec.collectPatternSources(pattern, DownloadFolderHelper.getIdSystemDataPath());
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #getDownloadComponents(); component count=" + downloadComponentMap.size());
        return getDownloadImageObservable2(pattern.attr_guid, downloadComponentMap, priority, taskCancelable, requestId);
    }

    static Observable<Map<String, ResourceDownloadSpec>> downloadShapeImages(LipItem shape, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable taskCancelable)
    {
        int requestId = requestCounter.getAndIncrement();
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #downloadShapeImages(); begin");
        Map<String, ResourceDownloadSpec> downloadComponentMap = ResourceDownloadSpec.collectShapeSources(shape, DownloadFolderHelper.getIdSystemDataPath());
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #getDownloadComponents(); component count=" + downloadComponentMap.size());
        return getDownloadImageObservable2(shape.attr_guid, downloadComponentMap, priority, taskCancelable, requestId);
    }

    static Observable<Map<String, ResourceDownloadSpec>> downloadTextureImages(PatternAttributeBuilder texture, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable taskCancelable)
    {
        int requestId = requestCounter.getAndIncrement();
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #downloadTextureImages(); begin");
        Map<String, ResourceDownloadSpec> downloadComponentMap = ResourceDownloadSpec.collectTextureSources(texture, DownloadFolderHelper.getIdSystemDataPath());
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #getDownloadComponents(); component count=" + downloadComponentMap.size());
        return getDownloadImageObservable2(texture.attr_guid, downloadComponentMap, priority, taskCancelable, requestId);
    }

    /**
     * Starts one download per spec and, once every download finishes, emits the input map
     * unchanged; the downloaded values themselves are discarded. flatMapSingle runs the downloads
     * concurrently, so they finish in no fixed order. An empty map is emitted at once without
     * starting anything, and any failed download errors the whole stream.
     */
    static Observable<Map<String, ResourceDownloadSpec>> getDownloadImageObservable2(final String taskId, final Map<String, ResourceDownloadSpec> downloadComponentMap, final NetworkTaskManager.TaskPriority priority, final DownloadTaskCancelable taskCancelable, final int requestId)
    {
        return Observable.fromIterable(downloadComponentMap.values()).flatMapSingle(new Function<ResourceDownloadSpec, SingleSource<?>>()
        {
            @Override
            public SingleSource<?> apply(ResourceDownloadSpec downloadComponent)
            {
                // The check runs before each download is started, so specs not yet reached start
                // no download once the task is canceled.
                taskCancelable.throwIfCanceled();
                DownloadHandle downloadHandle = ResourceDownloadSpec.createDownloader(taskId, downloadComponent, priority).startDownload(NetworkTaskManagerHolder.get());
                // Registering the handle as a disposable ties it to the task, so cancelling the
                // task can also stop downloads already under way.
                taskCancelable.addDisposables(Collections.singletonList(DownloadTaskCancelable.toDisposable(downloadHandle)));
                Log.d("IdSystemDataHelper", "[#" + requestId + "] #getDownloadImageObservable(); DownloadHandle#startDownload()");
                return downloadHandle.toSingle(null);
            }
        }).toList().map(new Function<List<Object>, Map<String, ResourceDownloadSpec>>()
        {
            @Override
            public Map<String, ResourceDownloadSpec> apply(List<Object> objects)
            {
                Log.d("IdSystemDataHelper", "[#" + requestId + "] #getDownloadImageObservable(); done");
                return downloadComponentMap;
            }
        }).toObservable();
    }

    /**
     * Fetches and stores the data for ids of one category, then emits the category once the data
     * is in the database. It passes an empty sku, so ids that are already stored are skipped
     * without adding records, and the fetched records carry no sku.
     */
    public static Single<String> downloadIdSystemData(DownloadTaskCancelable taskCancelable, final String category, final List<String> ids)
    {
        final BeautyMode beautyMode = TemplateConsts.convertCategoryToBeautyMode(category);
        // toSingle turns an empty Maybe into a NoSuchElementException error. observeOn(scheduler)
        // moves the database writes onto the single insert thread, and the final
        // observeOn(Schedulers.io()) moves downstream work off that thread again.
        return getIdSystemData2(ids, "", beautyMode, YMKPrimitiveData.SourceType.SKU, TemplateUtils.MAKEUP_VERSION, NetworkTaskManager.TaskPriority.LOW, taskCancelable).toSingle().observeOn(scheduler).flatMap(new Function<Pair<List<TemplateRecord>, TemplateUtils.TemplateResult>, SingleSource<String>>()
        {
            @Override
            public SingleSource<String> apply(final Pair<List<TemplateRecord>, TemplateUtils.TemplateResult> result)
                    throws Exception
            {
                if (result == null)
                {
                    return Single.just(category);
                }

                try
                {
                    // Saving the result and inserting every record all happen inside a single
                    // runInTransaction call for the whole batch.
                    DBUtility.runInTransaction(YMKDatabase.getReadableDatabase(), () -> {
                        TemplateUtils.saveResult(result.second);
                        for (TemplateRecord record : result.first)
                        {
                            IdSystemDao.insert(YMKDatabase.getWritableDatabase(), record);
                        }
                    });
                }
                catch (Throwable e)
                {
                    // The error is logged and rethrown, so the returned Single fails instead of
                    // reporting the category as done.
                    Log.e("IdSystemDataHelper", "idc result insert to database failed", e);
                    throw e;
                }

                return Single.just(category);
            }
        }).observeOn(Schedulers.io());
    }

    /**
     * Downloads every ID_SYSTEM component in the collection (the kind addIdSystemComponent queues)
     * and stores each result. Components of other types are ignored. The downloads run
     * concurrently, so the output list is in completion order, and a Maybe that completes empty
     * adds nothing to it.
     */
    public static Single<List<Pair<TemplateRecord, TemplateUtils.TemplateResult>>> getDownloadIdSystemSingle(
            Collection<TemplateUtils.DownloadComponent> downloadComponentMap, final String sku, final NetworkTaskManager.TaskPriority priority, final DownloadTaskCancelable taskCancelable)
    {
        final int requestId = requestCounter.getAndIncrement();
        Log.d("IdSystemDataHelper", "[#" + requestId + "] #getDownloadIDSystemSingle(); downloadComponentMap.size()=" + downloadComponentMap.size());

        return Observable.fromIterable(downloadComponentMap).filter(new Predicate<TemplateUtils.DownloadComponent>()
        {
            @Override
            public boolean test(TemplateUtils.DownloadComponent component)
            {
                return component.getType() == TemplateUtils.DownloadComponent.ComponentType.ID_SYSTEM;
            }
        }).flatMapMaybe(new Function<TemplateUtils.DownloadComponent, MaybeSource<Pair<TemplateRecord, TemplateUtils.TemplateResult>>>()
        {
            @Override
            public MaybeSource<Pair<TemplateRecord, TemplateUtils.TemplateResult>> apply(TemplateUtils.DownloadComponent downloadComponent)
            {
                Log.d("IdSystemDataHelper", "[#" + requestId + "] component#getDownloadMaybe()");
                return downloadComponent.getDownloadMaybe(sku, priority, taskCancelable);
            }
        }).toList().observeOn(scheduler).map(new Function<List<Pair<TemplateRecord, TemplateUtils.TemplateResult>>, List<Pair<TemplateRecord, TemplateUtils.TemplateResult>>>()
        {
            @Override
            public List<Pair<TemplateRecord, TemplateUtils.TemplateResult>> apply(final List<Pair<TemplateRecord, TemplateUtils.TemplateResult>> result)
                    throws Exception
            {
                Log.d("IdSystemDataHelper", "[#" + requestId + "] insert pattern/texture/palette/shape to DB from ID system");

                try
                {
                    for (final Pair<TemplateRecord, TemplateUtils.TemplateResult> p : result)
                    {
                        if (p != null)
                        {
                            // Each pair is saved in its own runInTransaction call, so a failure on
                            // one pair does not involve the calls already made for earlier pairs.
                            // The rethrow below then skips the remaining pairs and fails the
                            // Single.
                            DBUtility.runInTransaction(YMKDatabase.getReadableDatabase(), () -> {
                                TemplateUtils.saveResult(p.second);
                                IdSystemDao.insert(YMKDatabase.getWritableDatabase(), p.first);
                            });
                        }
                    }
                }
                catch (Throwable e)
                {
                    Log.e("IdSystemDataHelper", "[#" + requestId + "] insert to database failed", e);
                    throw e;
                }

                return result;
            }
        });
    }

    /**
     * Returns, in input order, the ids not yet in the ID system table. When sku is non-empty, each
     * id that is already stored also gets a record linking it to that sku. For example, ids [a, b,
     * c] with only a stored and sku S inserts (a, S, 0) and returns [b, c]. Duplicate ids are
     * checked separately, so a missing id listed twice is returned twice.
     */
    public static List<String> filterOutDownloadedIds(List<String> ids, String sku, int requestId)
    {
        Collection<TemplateRecord> downloadedIdSystemInfos = new ArrayList<>();
        List<String> onlineIds = new ArrayList<>();
        for (String id : ids)
        {
            boolean isExist = IdSystemDao.exists(YMKDatabase.getReadableDatabase(), id);

            if (isExist && !TextUtils.isEmpty(sku))
            {
                downloadedIdSystemInfos.add(new TemplateRecord(id, sku, 0));
            }

            if (!isExist)
            {
                onlineIds.add(id);
            }
        }

        Log.d("IdSystemDataHelper", "[#" + requestId + "] Filter out downloaded IDs; ids.size()=" + ids.size() + ", onlineIds.size()=" + onlineIds.size());

        // This insert runs on the caller's thread, not on the insert scheduler.
        DBUtility.runInTransaction(YMKDatabase.getReadableDatabase(), () -> {
            for (TemplateRecord record : downloadedIdSystemInfos)
            {
                IdSystemDao.insert(YMKDatabase.getWritableDatabase(), record);
            }
        });

        Log.d("IdSystemDataHelper", "[#" + requestId + "] Insert downloaded IDs completed. downloadedIdSystemInfos.size()=" + downloadedIdSystemInfos.size());
        return onlineIds;
    }

    /**
     * Queues a zip download for attrGuid unless attrGuid is empty or skuGuid maps to an excluded
     * beauty mode. The map is keyed by guid, so adding the same guid twice leaves a single entry.
     */
    static void addIdcZipComponent(TemplateUtils.TemplateBuilder result, String attrGuid, String skuGuid)
    {
        if (!TextUtils.isEmpty(attrGuid) && !excludedBeautyModes.contains(BeautyMode.valueOfSkuFeatureType(skuGuid)))
        {
            result.idcZipDownloadComponents.put(attrGuid, new SkuDataForProtocol.IdSystemContentZip(attrGuid));
        }
    }

    /**
     * Queues an ID system download for patternId unless patternId is empty or the builder already
     * holds a pattern with that guid.
     */
    public static void addPatternComponent(TemplateUtils.TemplateBuilder result, String patternId, String skuGuid, YMKPrimitiveData.SourceType sourceType)
    {
        if (TextUtils.isEmpty(patternId))
        {
            return;
        }

        PatternEntry patternRecord = null;
        for (PatternEntry record : result.patterns)
        {
            if (record.getGuid().equals(patternId))
            {
                patternRecord = record;
                break;
            }
        }

        if (patternRecord != null)
        {
            return;
        }

        addIdSystemComponent(result, patternId, skuGuid, sourceType);
    }

    /**
     * Only the builder's palettes are searched, with a linear scan over their guids.
     */
    public static boolean hasComponent(TemplateUtils.TemplateBuilder result, String attrGuid)
    {
        return findComponent(result, attrGuid) != null;
    }

    /**
     * An empty styleId returns false without querying the database.
     */
    public static boolean isPaletteStored(String styleId)
    {
        return !TextUtils.isEmpty(styleId) && PaletteDao.hasPalette(YMKDatabase.getWritableDatabase(), styleId);
    }

    private static ColorSetRecord findComponent(TemplateUtils.TemplateBuilder result, String attrGuid)
    {
        for (ColorSetRecord record : result.palettes)
        {
            if (record.getGuid().equals(attrGuid))
            {
                return record;
            }
        }

        return null;
    }

    /**
     * Each guid's data is kept in an entry named after the guid inside the ID system data folder;
     * getIdSystemDataSize measures that entry as a directory.
     */
    public static File getIdSystemDataFile(String guid)
    {
        return new File(DownloadFolderHelper.getIdSystemDataPath(), guid);
    }

    /**
     * Queues a palette download unless PaletteParser reports the palette as available for this
     * source type, or the builder already holds a palette with that guid.
     */
    public static void addComponentIfMissing(TemplateUtils.TemplateBuilder result, String attrGuid, String skuGuid,
            YMKPrimitiveData.SourceType sourceType)
    {
        if (PaletteParser.isPaletteAvailable(attrGuid, sourceType))
        {
            return;
        }

        if (!hasComponent(result, attrGuid))
        {
            addIdSystemComponent(result, attrGuid, skuGuid, sourceType);
        }
    }

    public static long getIdSystemDataSize(String guid)
    {
        return FileUtils.getDirSize(getIdSystemDataFile(guid));
    }

    /**
     * Same rule as addPatternComponent, checked against the builder's textures instead.
     */
    public static void addTextureComponentIfAbsent(TemplateUtils.TemplateBuilder result, String textureId, String skuGuid, YMKPrimitiveData.SourceType sourceType)
    {
        if (TextUtils.isEmpty(textureId))
        {
            return;
        }

        TemplateEntry patternRecord = null;
        for (TemplateEntry record : result.textures)
        {
            if (record.getGuid().equals(textureId))
            {
                patternRecord = record;
                break;
            }
        }

        if (patternRecord != null)
        {
            return;
        }

        addIdSystemComponent(result, textureId, skuGuid, sourceType);
    }

    /**
     * Shared by the add methods above. It skips empty guids and excluded beauty modes; otherwise
     * it records an ID_SYSTEM component keyed by guid, so a later add for the same guid replaces
     * the earlier one. skuGuid is read as a sku feature type for the exclusion test and as a
     * category for the component's beauty mode.
     */
    private static void addIdSystemComponent(TemplateUtils.TemplateBuilder result, String attrGuid, String skuGuid,
            YMKPrimitiveData.SourceType sourceType)
    {
        if (TextUtils.isEmpty(attrGuid) || excludedBeautyModes.contains(BeautyMode.valueOfSkuFeatureType(skuGuid)))
        {
            return;
        }

        result.downloadComponents.put(attrGuid, new TemplateUtils.DownloadComponent(attrGuid, TemplateUtils.DownloadComponent.ComponentType.ID_SYSTEM, TemplateConsts.convertCategoryToBeautyMode(skuGuid), sourceType));
    }
}
