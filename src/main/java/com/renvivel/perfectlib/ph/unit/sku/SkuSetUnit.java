/*
 * Syncs sku sets from the server into the local database and offers helpers for beauty modes and
 * sku ids. queryAndSyncToDB fetches set details in batches and checks that every requested id came
 * back. It splits the sets into accessory and other modes and downloads the components of the
 * other modes directly. For accessory sets it first fetches sku metadata to learn which pattern
 * guids to download. Only after all downloads succeed are the sets written. The class also strips
 * or reads the _sp_, _ws_ and _lk_ suffixes of sku ids, builds a placeholder Sku from a stored
 * set, and clears every sku set table in one transaction.
 */
package com.renvivel.perfectlib.ph.unit.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.SourceType;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetIdListResponse.SkuSetIdEntry;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse.SkuSetInfo;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse.SkuSetItemEntry;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuFetcher;
import com.renvivel.perfectlib.ph.kernelctrl.sku.SkuFetcher.SkuFetchOptions;
import com.renvivel.perfectlib.ph.template.TemplateCodec.SkuSetRepository;
import com.renvivel.perfectlib.ph.template.TemplateUtils.DownloadComponent;
import com.renvivel.perfectlib.ph.template.TemplateUtils.DownloadComponent.ComponentType;
import com.renvivel.perfectlib.ph.template.attribute.ItemTemplateParser;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.HashMultimap;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.common.collect.SetMultimap;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public final class SkuSetUnit {

  private static final String TAG = "SkuSetUnit";

  /**
   * Matches ids ending in _sp_ followed by at least two digits, and group 1 is everything before
   * it: "abc_sp_01" gives "abc", while "abc_sp_1" does not match. The leading group is greedy, so
   * "a_sp_01_sp_02" gives "a_sp_01".
   */
  private static final Pattern SP_PATTERN = Pattern.compile("^(.*)_sp_\\d{2,}$");
  private static final Pattern WS_PATTERN = Pattern.compile("^(.*)_ws_\\d{2,}$");

  /**
   * JEWELRY, BRACELET, RING and WATCH count as accessories, and every other mode returns false.
   * Because this is a switch on an enum, a null mode throws NullPointerException.
   */
  private static boolean isAccessoryMode(final BeautyMode beautyMode) {
    switch (beautyMode) {
      case JEWELRY:
      case BRACELET:
      case RING:
      case WATCH:
        return true;
    }
    return false;
  }

  public static boolean isAccessoryType(final BeautyMode beautyMode) {
    return isAccessoryMode(beautyMode);
  }

  public static boolean isMakeupMode(final BeautyMode beautyMode) {
    switch (beautyMode) {
      case EYE_SHADOW:
      case EYE_LINES:
      case HAIR_DYE:
      case BLUSH:
        return true;
    }
    return false;
  }

  public static boolean isLipstickMode(final BeautyMode beautyMode) {
    switch (beautyMode) {
      case LIP_STICK:
        return true;
    }
    return false;
  }

  /**
   * Returns false for null, for an empty string and for the literal "N/A".
   */
  public static boolean isValidSkuId(String skuID) {
    return !TextUtils.isEmpty(skuID) && !"N/A".equals(skuID);
  }

  /**
   * Runs a full sync: fetches every set id, then syncs them all with removeNonExistingRows set to
   * true. Any error from either step reaches the caller through the Completable.
   */
  public static Completable querySkuSetListAndInsertToDB(
      final DownloadTaskCancelable downloadTaskCancelable, final boolean skipDownload) {
    Log.d(TAG, "[querySkuSetListAndInsertToDB] start");
    return getSkuSetIdListFromServer()
        .flatMap(skuSetIdList -> queryAndSyncToDB(skuSetIdList, true, downloadTaskCancelable, skipDownload))
        .ignoreElement()
        .doFinally(() -> Log.d(TAG, "[querySkuSetListAndInsertToDB] end"));
  }

  /**
   * Get all sku set ids from the server
   */
  public static Single<List<String>> getSkuSetIdListFromServer() {
    Log.d(TAG, "[getSkuSetIDListFromServer] start");
    // The id list keeps the order of the entries in the server response.
    return new NetworkCacheRequests.SkuSetListBuilder().build()
        .map(skuSetResponse -> {
          final List<String> skuSetIdList = new ArrayList<>();
          for (final SkuSetIdEntry entry : skuSetResponse.getSkuSetIdEntries()) {
            skuSetIdList.add(entry.skuSetId);
          }
          return skuSetIdList;
        }).doFinally(() -> Log.d(TAG, "[getSkuSetIDListFromServer] end"));
  }

  /**
   * Turns the mode-to-id map into download components and keeps only the first occurrence of each
   * id. An id listed under two modes is emitted once, with whichever mode the HashMultimap
   * iterates first.
   */
  private static List<DownloadComponent> toSkuItemList(final SetMultimap<BeautyMode, String> skuItemMap) {
    final List<DownloadComponent> skuItemList = new ArrayList<>();
    final Set<String> checker = new HashSet<>();
    for (final BeautyMode mode : skuItemMap.keySet()) {
      for (final String skuItem : skuItemMap.get(mode)) {
        if (!checker.contains(skuItem)) {
          checker.add(skuItem);
          skuItemList.add(new DownloadComponent(skuItem, ComponentType.ID_SYSTEM, mode, SourceType.DOWNLOAD));
        }
      }
    }
    return skuItemList;
  }

  private static Single<List<Pair<String, SetMultimap<BeautyMode, String>>>> collectSkuMetadata(
      SetMultimap<BeautyMode, SkuSetItemEntry> accessoryItemsInSkuSetMap) {
    // Each sku guid is fetched only once. An item guid is recorded only for the first entry seen
    // with that sku guid.
    final Set<String> accessorySkuId = new HashSet<>();
    final Set<String> accessoryItemId = new HashSet<>();
    for (final BeautyMode mode : accessoryItemsInSkuSetMap.keySet()) {
      for (final SkuSetItemEntry skuEntry : accessoryItemsInSkuSetMap.get(mode)) {
        if (!accessorySkuId.contains(skuEntry.skuGuid)) {
          accessorySkuId.add(skuEntry.skuGuid);
          accessoryItemId.add(skuEntry.itemGuid);
        }
      }
    }
    return SkuFetcher.fetchSkus(accessorySkuId, 0,
        new SkuFetchOptions.SkuFetchOptionsBuilder()
            .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
            .setFetchItems(false)
            .setFetchInfo(false)
            .setFetchExtraInfo(false)
            .build())
        .flattenAsObservable(skuFetchResult -> {
          if (skuFetchResult.isSuccess()) {
            return skuFetchResult.getValue();
          }
          return Collections.emptyList();
        })
        .map(sku -> {
          // For each sku, pattern guids are collected under the sku's beauty mode when the
          // pattern's attr_guid is one of the accessory item ids. An item whose content or pattern
          // list cannot be read throws and is logged and skipped, while the other items of the
          // same sku are still processed.
          final BeautyMode beautyMode = BeautyMode.valueOfSkuFeatureType(sku.type);
          final SetMultimap<BeautyMode, String> skuPatternMap = HashMultimap.create();
          for (final SkuMetadata.Item item : sku.items) {
            try {
              for (final ItemTemplateParser pattern : item.info.itemContent.patterns) {
                if (accessoryItemId.contains(pattern.attr_guid)) {
                  skuPatternMap.put(beautyMode, pattern.attr_patternGuid);
                }
              }
            } catch (final Throwable e) {
              Log.e(TAG, "requestSkuMetadata no pattern. ", e);
            }
          }
          return Pair.create(sku.skuGUID, skuPatternMap);
        }).toList();
  }

  /**
   * Fetches the details of the given sets and fails if any id is missing. Unless skipDownload is
   * set, it downloads their components and then calls syncSkuSets. On success it emits the fetched
   * set infos.
   */
  public static Single<List<SkuSetInfo>> queryAndSyncToDB(
      final List<String> skuSetIDList,
      final boolean removeNonExistingRows,
      final DownloadTaskCancelable downloadTaskCancelable,
      final boolean skipDownload) {
    Log.d(TAG, "[queryAndSyncToDB] start" + "::"
        + "skuSetIds=" + skuSetIDList + ", removeOtherIds=" + removeNonExistingRows);
    // Batches are requested one after another, and their set infos are flattened into one list in
    // response order.
    return fetchSkuSetResponses(skuSetIDList)
        .concatMapIterable(SkuSetResponse::getSkuSetInfos)
        .toList()
        .flatMap(skuSetList -> {
          Log.d(TAG, "[queryAndSyncToDB] getSkuSetList::size=" + skuSetList.size());
          // Each returned set removes one occurrence of its id. Duplicate ids in the request are
          // therefore reported as missing unless the server returns them as often: ["a","a"] with
          // one "a" returned leaves ["a"].
          final Collection<String> missingSkuSetId = new ArrayList<>(skuSetIDList);
          final SetMultimap<BeautyMode, String> nonAccessoryIDsMap = HashMultimap.create();
          final SetMultimap<BeautyMode, SkuSetItemEntry> accessoryItemsInSkuSetMap =
              HashMultimap.create();
          for (SkuSetInfo skuSetInfo : skuSetList) {
            Log.d(TAG, "[queryAndSyncToDB] getSkuSetList::skuSetId=" + skuSetInfo.skuSetId);
            missingSkuSetId.remove(skuSetInfo.skuSetId);
            final BeautyMode beautyMode = BeautyMode.valueOfSkuFeatureType(skuSetInfo.type);
            // Accessory sets contribute their extra entries, which carry the sku and item guids
            // needed for pattern lookup. Other sets contribute plain guids.
            if (isAccessoryMode(beautyMode)) {
              accessoryItemsInSkuSetMap.putAll(beautyMode, skuSetInfo.getExtraGuids());
            } else {
              nonAccessoryIDsMap.putAll(beautyMode, skuSetInfo.getGuids());
            }
          }
          // Throwing here fails the whole Single before anything is downloaded or written.
          if (!missingSkuSetId.isEmpty()) {
            Log.e(TAG, "[queryAndSyncToDB] Can't get these SKU sets=" + missingSkuSetId);
            throw new RuntimeException("Can't get these SKU sets=" + missingSkuSetId);
          }
          // With skipDownload, the sets are written through insertSkuSets and no components are
          // fetched.
          if (skipDownload) {
            return SkuSetRepository.insertSkuSets(skuSetList, removeNonExistingRows)
                .toSingleDefault(skuSetList);
          }

          // This list is shared by both download stages: the non-accessory download is added now,
          // and one download per accessory sku is added after the metadata arrives.
          final List<Single<?>> downloadSourceList = new ArrayList<>();
          // download all items in nonAccessoryIDsMap
          downloadSourceList.add(ComponentDownloader.getDownloadIdSystemSingle(
              toSkuItemList(nonAccessoryIDsMap), "", NetworkTaskManager.TaskPriority.LOW, downloadTaskCancelable));

          return collectSkuMetadata(accessoryItemsInSkuSetMap)
              .flatMap(skuPatternsMapList -> {
                // download the patterns of each accessory sku
                for (final Pair<String, SetMultimap<BeautyMode, String>> pair : skuPatternsMapList) {
                  // Each accessory sku's patterns are downloaded with that sku's guid passed
                  // along.
                  downloadSourceList.add(ComponentDownloader.getDownloadIdSystemSingle(
                      toSkuItemList(pair.second), pair.first, NetworkTaskManager.TaskPriority.LOW, downloadTaskCancelable));
                }
                return Single.just(true);
              })
              .flatMap(b -> Single.defer(
                  () -> Single.zip(downloadSourceList, sources -> Single.just(true))
                      .flatMapCompletable(b2 -> SkuSetRepository.syncSkuSets(skuSetList, removeNonExistingRows))
                      .toSingleDefault(skuSetList)));
        })
        .doFinally(() -> Log.d(TAG, "[queryAndSyncToDB] end"));
  }

  /**
   * Splits the ids into chunks of 30 and sends one request per chunk, in order: 65 ids give
   * requests of 30, 30 and 5. An empty list sends no request.
   */
  public static Observable<SkuSetResponse> fetchSkuSetResponses(final List<String> skuSetIDList) {
    return Observable.fromIterable(Lists.partition(skuSetIDList, 30))
        .concatMap(subList -> new NetworkCacheRequests.SkuSetByGuidsBuilder(subList).build()
            .toObservable());
  }

  /**
   * Remove "_sp_XX", "_ws_XX" and "_lk_" suffixes from the provided {@param skuId}.
   */
  public static String stripSkuSuffix(String skuId) {
    // _sp_01
    Matcher matcher = SP_PATTERN.matcher(skuId);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    // _ws_01
    matcher = WS_PATTERN.matcher(skuId);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    // _lk_
    if (hasLkMarker(skuId)) {
      final String[] tokens = skuId.split("_lk_");
      if (tokens.length == 2) {
        return tokens[0];
      } else {
        Log.d(TAG, "Unexpected tokens from : " + skuId);
      }
    }
    return skuId;
  }

  public static final boolean hasLkMarker(String skuId) {
    return skuId.contains("_lk_");
  }

  /**
   * Returns the part after _lk_ when the id splits into exactly two parts, so "x_lk_y" gives "y".
   * Any other id gives an empty string.
   */
  public static String extractLkSuffix(String skuId) {
    if (hasLkMarker(skuId)) {
      final String[] tokens = skuId.split("_lk_");
      if (tokens.length == 2) {
        return tokens[1];
      } else {
        Log.d(TAG, "Unexpected tokens from : " + skuId);
      }
    }
    return "";
  }

  /**
   * Builds a Sku for a stored set under the fixed guid "SKU_SET_SKU_ID", copying the set's type,
   * last-modified value and vendor. It throws IllegalArgumentException when no set with this id is
   * stored.
   */
  public static Sku buildSkuSetSku(final String skuSetId) {
    final Optional<SkuSet> skuSetOptional = SkuSetRepository.findSkuSetById(skuSetId);
    if (skuSetOptional.isPresent()) {
      final SkuSet skuSet = skuSetOptional.get();
      return Sku.newBuilder()
          .setSkuGuid("SKU_SET_SKU_ID")
          .setType(skuSet.getType())
          .setLastModified(skuSet.getLastModified())
          .setVendor(skuSet.getVendor())
          .build();
    } else {
      throw new IllegalArgumentException("Can't find skuSet, id=" + skuSetId);
    }
  }

  /**
   * Deletes the rows of all four sku set tables inside one runInTransaction call. A failure in the
   * last two deletes is logged and rethrown unchecked, so it leaves the transaction lambda as an
   * exception.
   */
  public static void evictAll(SQLiteDatabase database) {
    Log.d(TAG, "[evictAll] start");
    DBUtility.runInTransaction(database, () -> {
      database.delete(YMKDatabase.getMutableTableName(database, "SkuSet"), null, null);
      database.delete(YMKDatabase.getMutableTableName(database, "SkuSetItem"), null,
          null);
      // The deletes of the pattern and wearing-style tables must run on a worker thread and need a
      // non-null database.
      Threads.assertWorkerThread();
      Objects.requireNonNull(database);
      try {
        BaseDao.deleteAll(database, "SkuSetSupportedPattern");
      } catch (final Throwable e) {
        Log.e("SkuSetSupportedPatternDao", "[deleteAll] failed", e);
        throw Unchecked.of(e);
      }
      Threads.assertWorkerThread();
      Objects.requireNonNull(database);
      try {
        BaseDao.deleteAll(database, "SkuSetWearingStyle");
      } catch (final Throwable e) {
        Log.e("SkuSetWearingStyleDao", "[deleteAll] failed", e);
        throw Unchecked.of(e);
      }
    });
    Log.d(TAG, "[evictAll] end");
  }
}
