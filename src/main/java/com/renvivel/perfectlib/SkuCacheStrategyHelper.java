/*
 * Keeps SKU and SKU set data cache-first: newer server versions are noted in the CacheStrategyDao
 * table now, and the local data is replaced on a later SDK init. queryCacheFirstThenUpdate records
 * newer SKU sets as DOWNLOADED rows that hold their JSON. downloadThenUpdate claims a DOWNLOADING
 * row, downloads metadata and components, and marks the row DOWNLOADED, or removes it when skipped
 * or failed. At init, updateSkuSetOnSdkInit and updateSkuOnSdkInit read those rows on a worker
 * thread, rewrite the local data, and delete each row whether the rewrite worked or not.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.database.ymk.cachestrategy.CacheStrategyDao;
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.template.TemplateCodec;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Iterables;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * SKU related helper. provide a update/insert SKU function on SDK init.
 *
 */
final class SkuCacheStrategyHelper
{
    private static final String TAG = "SkuCacheStrategyHelper";

    private SkuCacheStrategyHelper()
    {

    }

    /**
     * The server SKU set info is fetched for the given local sets, and only the entries newer than
     * their local copy are written to the cache strategy table. The returned Completable signals
     * only that this finished.
     */
    static Completable queryCacheFirstThenUpdate(final List<SkuSet> skuSet)
    {
        final List<String> ids = FluentIterable.from(skuSet).transform(skuSetIn -> Objects.requireNonNull(skuSetIn).getSkuSetId()).toList();
        Log.d(TAG, "[queryForCacheFirstThenUpdate] start::skuSetIds=" + ids);
        return SkuSetUnit.fetchSkuSetResponses(ids)
                .concatMapIterable(SkuSetResponse::getSkuSetInfos)
               .toList()
               .map(entries -> {
                   Log.d(TAG, "[queryForCacheFirstThenUpdate] getSkuSetList::size=" + entries.size());
                   // Each returned guid removes one matching id; whatever is left was not returned
                   // by the server and is only logged.
                   Collection<String> missingIds = new ArrayList<>(ids);

                   for (SkuSetResponse.SkuSetInfo entry : entries)
                   {
                       Log.d(TAG, "[queryForCacheFirstThenUpdate] getSkuSetList::skuSetId=" + entry.guid);
                       missingIds.remove(entry.guid);
                   }

                   if (!missingIds.isEmpty())
                   {
                       Log.e(TAG, "[queryForCacheFirstThenUpdate] Can't get these SKU sets=" + missingIds);
                   }

                   return entries;
               })
               .flattenAsObservable(x -> x)
               .filter(entry -> {

                   try
                   {
                       // The id match is case-insensitive; if no local set matches, find throws
                       // and the entry is dropped by the catch. Example: local lastModified 100,
                       // server 120 keeps it; server 100 drops it.
                       SkuSet skuset = Iterables.find(skuSet, sku -> Objects.requireNonNull(sku).getSkuSetId().equalsIgnoreCase(entry.guid));
                       return (entry.lastModified > skuset.getLastModified());
                   }
                   catch (Throwable trb)
                   {
                       Log.e(TAG, "[queryForCacheFirstThenUpdate] rawData filtered, SKU set ID=" + entry.guid, trb);
                       return false;
                   }

               })
               .flatMapSingle(entry -> Single.just(entry)
                       .map(entryIn -> {
                           // The row stores the whole SkuSetInfo as JSON for updateSkuSetOnSdkInit
                           // to parse later. A write failure is logged and swallowed so the other
                           // entries still get processed.
                           CacheStrategyDao.addOrUpdate(new CacheStrategyDao.Row(entry.guid, CacheStrategyDao.Type.SKU_SET, GsonHelper.GSON.toJson(entry), CacheStrategyDao.State.DOWNLOADED));
                           return entry.payload;
                       })
                       .onErrorReturn(trb -> {
                           Log.e(TAG, "[queryForCacheFirstThenUpdate] insertSkuSetIfNeed failed", trb);
                           return entry.payload;
                       })
               )
               .ignoreElements()
               .doFinally(() -> Log.d(TAG, "[queryForCacheFirstThenUpdate] end"));
    }

    /**
     * Returns the given SKU unchanged when a row for its guid already exists or the server copy is
     * not newer; otherwise it returns the SKU built from the new metadata once all components have
     * downloaded.
     */
    static Single<Sku> downloadThenUpdate(final Sku sku, final Configuration.ImageSource source, final DownloadTaskCancelable task)
    {
        Log.d(TAG, "[downloadThenUpdateOnNextSdkInit] start id=" + sku.getSkuGuid());

        // The existence check and the DOWNLOADING insert share one transaction, so the guid is
        // claimed in a single step; true means another download already holds the claim.
        if (DBUtility.runInTransaction(CacheStrategyDao.getWritableDatabase2(), () -> {
                    if (CacheStrategyDao.findByGuid(sku.getSkuGuid()).isPresent())
            {
                return true;
            }
                    CacheStrategyDao.addOrUpdate(new CacheStrategyDao.Row(sku.getSkuGuid(), CacheStrategyDao.Type.SKU, "", CacheStrategyDao.State.DOWNLOADING));
                    return false;
                }
        ))
        {
            Log.d(TAG, "download then update already in progress, doesn't need send task again, guid=" + sku.getSkuGuid());
            return Single.just(sku);
        }
            // The id system data for the SKU is downloaded before its metadata is requested.
            ArrayList<String> idSystemList = new ArrayList<>(IdSystemDao.getBySkuGuid(YMKDatabase.getReadableDatabase(), sku.getSkuGuid()));
        return ComponentDownloader.downloadIdSystemData(task, sku.getType(), idSystemList)
                .flatMap(input -> {

                                // Background SKUs use a separate metadata request from all other
                                // types.
                                boolean isBackground = sku.getType().equals(SkuBeautyMode.FeatureType.BACKGROUND.toString());
                                final String id = sku.getSkuGuid();
                                Single<SkuMetadata> result = isBackground ? ApplyEffectUtility.getBackgroundMetadataFromServer(id) : ApplyEffectUtility.getSkuMetadataFromServer(id);
                    return result;
                }
        ).observeOn(Schedulers.io())
         .flatMap(skuData -> {
             // Example: local 200 and server 200 skips and deletes the claim, so the next init
             // does nothing for this SKU; server 250 goes on to download.
             if (sku.getLastModified() >= skuData.lastModified)
             {
                 Log.d(TAG, "skip update, last modified date is the same between old and new metadata");
                     removeCacheStrategy(sku.getSkuGuid());
                 return Single.just(sku);
             }
             else
             {
                 Log.d(TAG, "start download, guid=" + sku.getSkuGuid());
                 NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.LOW;
                 Log.d(TAG, "[downloadSku] start id=" + skuData.skuGUID);
                     Single<SkuMetadata> result = Single.fromCallable(() -> {
                     // The row is rewritten with the full metadata JSON, still DOWNLOADING, before
                     // any component download; updateSkuOnSdkInit later parses this JSON.
                     CacheStrategyDao.addOrUpdate(new CacheStrategyDao.Row(skuData.skuGUID, CacheStrategyDao.Type.SKU, GsonHelper.GSON_NO_EMPTY_STRING.toJson(skuData), CacheStrategyDao.State.DOWNLOADING));
                     return skuData;
                 })
                            .flatMap(record -> {
                         Log.d(TAG, "[downloadSkuByProtocolMethod] start id=" + record.skuGUID);
                         // Every download component starts at LOW priority; toList waits for all
                         // of them, and the metadata record is then passed on.
                         return Single.just(SkuDataForProtocol.create(Collections.singleton(record), source))
                                 .flatMap(r -> Observable.fromIterable(r.downloadComponents)
                                         .flatMapSingle(component -> component.startDownload(record.skuGUID, priority, task)
                                                 .toSingleDefault(component.getIdentifier())
                                         ).toList())
                                .map(ids -> record)
                                .doFinally(() -> Log.d(TAG, "[downloadSkuByProtocolMethod] end id=" + record.skuGUID));
                     });
                       return result
                           .map(SkuMetadata::toSku)
                           .doOnSuccess(skuIn -> {
                     Log.d(TAG, "[downloadSku] success " + skuIn.getSkuGuid());
                     // DOWNLOADED marks the row ready for updateSkuOnSdkInit at the next init.
                     CacheStrategyDao.updateState(skuIn.getSkuGuid(), CacheStrategyDao.State.DOWNLOADED);
                   })
                   .doOnError(trb -> {
                     Log.e(TAG, "[downloadSku] failed, try to remove failed data, guid=" + skuData.skuGUID, trb);
                     // A failed component download drops the row so the SKU can be claimed again
                     // later.
                     removeCacheStrategy(skuData.skuGUID);
                     Log.e(TAG, "[downloadSku] done for remove failed data, guid=" + skuData.skuGUID);
                   })
                   .doFinally(() -> Log.d(TAG, "[downloadSku] end id=" + skuData.skuGUID));
             }
         })
               .doOnError(throwable -> {
                   Log.d(TAG, " remove CacheStrategyForCacheFirstThenUpdate table guid=" + sku.getSkuGuid(), throwable);
                   // Covers failures before the component stage as well, such as the id system or
                   // metadata requests, so no stale DOWNLOADING row is left.
                   removeCacheStrategy(sku.getSkuGuid());

               })
               .doFinally(() -> Log.d(TAG, "[downloadThenUpdateOnNextSdkInit] end id=" + sku.getSkuGuid()));
    }

    /**
     * Must run on a worker thread. The stored SkuSetInfo JSON replaces the local set: its old data
     * is deleted and the payload inserted within one runInTransaction call.
     */
    static void updateSkuSetOnSdkInit(final CacheStrategyDao.Row row)
    {
        Threads.assertWorkerThread();
        try
        {
            Log.d(TAG, "[updateSkuSetOnSdkInit] start update SKU set guid=" + row.guid);
            SkuSetResponse.SkuSetInfo skuSetEntry = GsonHelper.GSON.fromJson(row.jsonString, SkuSetResponse.SkuSetInfo.class);
            final SQLiteDatabase wDb = YMKDatabase.getWritableDatabase();
            DBUtility.runInTransaction(wDb, () -> {
                // Delete the existing SKU set data before inserting it again.
             TemplateCodec.SkuSetRepository.deleteSkuSet(wDb, skuSetEntry.guid);
             TemplateCodec.SkuSetRepository.insertSkuSet(wDb, skuSetEntry.payload, false);
           });
        }
        catch (Throwable trb)
        {
            Log.e(TAG, "[updateSkuSetOnSdkInit] failed while update SKU set data, row=" + row, trb);
        }
        finally
        {
          Log.d(TAG, "[updateSkuSetOnSdkInit] remove guid=" + row.guid + " from CacheStrategyForCacheFirstThenUpdate table");
            // Deleting in finally means a row that fails to parse or insert is not retried on
            // every init.
            CacheStrategyDao.deleteByGuid(row.guid);
        }
        Log.d(TAG, "[updateSkuSetOnSdkInit] end SKU set guid=" + row.guid);
    }

    /**
     * Must run on a worker thread. The stored metadata JSON is parsed, the SKU's existing local
     * data is cleared by guid, and the SKU is rebuilt from that metadata and saved.
     */
    static void updateSkuOnSdkInit(final CacheStrategyDao.Row row, final Configuration.ImageSource source)
    {
        Threads.assertWorkerThread();
        try
        {
            Log.d(TAG, "[updateSkuOnSdkInit] start update SKU guid=" + row.guid);
            SkuMetadata metadata = SkuMetadata.fromJson(row.jsonString);
            CacheCleaner.deleteById(metadata.skuGUID, true);

            Log.d(TAG, "[updateByProtocolMethod] start");
            SkuDataForProtocol record = SkuDataForProtocol.create(Collections.singleton(metadata), source);
            Log.d(TAG, "[updateByProtocolMethod] insert content");
            record.saveToDatabase();
            Log.d(TAG, "[updateByProtocolMethod] end");
        }
        catch (Throwable trb)
        {
            Log.e(TAG, "[updateSkuOnSdkInit] sfailed while update SKU data, row=" + row, trb);
        }
        finally
        {
          Log.d(TAG, "[updateSkuOnSdkInit] sremove guid=" + row.guid + " from CacheStrategyForCacheFirstThenUpdate table");
            // As with SKU sets, the row is removed whether or not the update worked.
            CacheStrategyDao.deleteByGuid(row.guid);
        }
        Log.d(TAG, "[updateSkuOnSdkInit] end SKU guid=" + row.guid);
    }

    private static void removeCacheStrategy(String guid)
    {
        Log.d(TAG, " remove CacheStrategyForCacheFirstThenUpdate table guid=" + guid);
            CacheStrategyDao.deleteByGuid(guid);
    }

}
