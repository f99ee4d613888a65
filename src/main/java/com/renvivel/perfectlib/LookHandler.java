/*
 * Manages installed looks for the makeup category and hands nail and jewelry requests to two
 * sub-handlers chosen by LookType. A single instance lives between init and release; each public
 * operation builds an Rx chain that works on io or download schedulers, reports on the main
 * thread, and adds its Disposable to the shared disposables so release stops pending work.
 * Validated looks are cached in guid-keyed maps, one per category, and each LookInfo is built with
 * the map of its category. Per-look last-modified timestamps in preferences are compared with
 * server metadata to find outdated looks. syncServer refreshes the server look list through a
 * message digest, and getList refuses to run while a makeup sync is active.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.hc.preferences.JewelryLookHandlerPreferences;
import com.renvivel.perfectlib.hc.preferences.LookHandlerPreferences;
import com.renvivel.perfectlib.hc.preferences.NailLookHandlerPreferences;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData.Look;
import com.renvivel.perfectlib.ph.camera.panel.PanelDownloadTask;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType.LookCategory;
import com.renvivel.perfectlib.ph.database.ymk.look.LookIdDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookListResponse.LookListItem;
import com.renvivel.perfectlib.ph.utility.networkcache.LookCache;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.utility.FileDownloader;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * It's just like a manager for looks.
 */
public final class LookHandler {
  private static final String TAG = "LookHandler";

  /**
   * Guards every read and write of instance in getInstance, init and release.
   */
  private static final Object lock = new Object();

  /**
   * Volatile so the unsynchronized null checks in init and release see the latest write made under
   * the lock.
   */
  private static volatile LookHandler instance;

  /**
   * Holds every subscription and every cancelable registered through addCancelable; release
   * disposes it, which ends pending chains and cancels downloads before their callbacks run.
   */
  final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * Package-visible because updateLook, loadLookInfo, download and downloadLooks put nail and
   * jewelry looks straight into these handlers' looks maps.
   */
  final NailLookHandler nailHandler;
  final JewelryLookHandler jewelryHandler;

  /**
   * Cache of makeup looks, keyed by guid, or by compatible id in mapping mode (see getList); a
   * concurrent map because io threads write it while LookInfo objects hold a reference to it.
   */
  private final Map<String, Look> looks = new ConcurrentHashMap<>();
  /**
   * Non-null only while a makeup syncServer run is active; getList reads it to refuse work, and
   * each run clears it with compareAndSet so a later run's value is never erased by an earlier
   * one.
   */
  private final AtomicReference<Cancelable> syncCancelable = new AtomicReference<>();
  /**
   * Passed to both sub-handlers, to every LookInfo and to every PanelDownloadTask, so all of them
   * load images the same way.
   */
  private Configuration.ImageSource imageSource;

  private LookHandler(Configuration.ImageSource imageSource) {
    this.imageSource = imageSource;
    nailHandler = new NailLookHandler(imageSource);
    jewelryHandler = new JewelryLookHandler(imageSource);
  }

  /**
   * Queries the metadata of the given looks in batches of 30 guids.
   */
  static Single<List<LookMetadata>> queryLookMetadata(List<String> lookGuids) {
    // concatMap sends one request per batch, one after another, so results keep the input order;
    // for 65 guids the batches are 30, 30 and 5, giving three requests whose item lists are joined
    // into one. An empty input yields no batches and an empty list.
    return Single.fromCallable(() -> Lists.partition(lookGuids, 30))
        .flattenAsObservable(Functions.identity())
        .concatMap(list -> new NetworkCacheRequests.MakeupItemByGuidsBuilder(list, true).build().toObservable())
        .flatMapIterable(Functions.identity())
        .toList();
  }

  private void clearLooks() {
    // Empties only the makeup map; the sub-handlers' maps are cleared by their own release.
    looks.clear();
  }

  static void addCancelable(Cancelable cancelable) {
    // With a live handler the cancel is deferred until release disposes disposables; after release
    // there is nothing to tie it to, so it is cancelled at once and a task started then never runs
    // its callbacks.
    LookHandler lookHandler = getInstance();

    if (lookHandler != null) {
      Log.d(TAG, "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
      lookHandler.disposables.add(Disposables.fromRunnable(cancelable::cancel));
    } else {
      Log.d(TAG, "[cancelOnReleased] cancelable \"" + cancelable + "\" cancel directly");
      cancelable.cancel();
    }
  }

  private static void notifyProgress(DownloadLooksCallback callback, AtomicInteger progress, int totalCount) {
    // The counter is incremented inside the posted runnable, so finished counts are assigned in
    // the order the posts run, not the order the calls were made.
    PfCommons.post(() -> callback.progress(progress.incrementAndGet(), totalCount));
  }

  static void updateLastModified(LookMetadata l) {
    // Must run off the main thread, since commit writes the preference file synchronously.
    Threads.assertWorkerThread();

    // Each category keeps its own timestamp store; any category other than nail or jewelry is
    // stored in the makeup preferences under the look's guid.
    if (l.getCategory() == LookCategory.NAIL) {
      NailLookHandler.saveLastModified(l);
    } else if (l.getCategory() == LookCategory.JEWELRY) {
      JewelryLookHandler.saveLookTimestamp(l);
    } else {
      LookHandlerPreferences.LOOK.edit().putLong(l.getGuid(), l.getLastModified()).commit();
    }
  }

  static void onLookDeleted(String guid) {
    Threads.assertWorkerThread();

    // The guid's category is not known here, so it is removed from all three timestamp stores.
    LookHandlerPreferences.LOOK.edit().remove(guid).commit();
    NailLookHandler.removeLastModified(guid);
    JewelryLookHandler.removeLookTimestamp(guid);
  }

  private boolean queryLocalLook(Map<String, LookInfo> adds, String lookGuid) {
    // A guid counts as local only when a valid look and its metadata row both exist; then its
    // LookInfo goes into adds and true is returned.
    try {
      Optional<LookInfo> lookInfo = loadLookInfo(lookGuid);
      if (lookInfo.isPresent()) {
        adds.put(lookGuid, lookInfo.get());
        return true;
      }
    } catch (Throwable e) {
      Log.e(TAG, "Query local look failed. guid=" + lookGuid, e);
    }

    // Errors are logged and treated as "not local", so downloadLooks falls back to downloading
    // that guid instead of failing it.
    return false;
  }

  static long getDownloadedLastModified(LookMetadata l) {
    Threads.assertWorkerThread();

    if (l.getCategory() == LookCategory.NAIL) {
      return NailLookHandler.getLastModified(l);
    } else if (l.getCategory() == LookCategory.JEWELRY) {
      return JewelryLookHandler.getLookTimestamp(l);
    } else {
      // Long.MIN_VALUE as the default makes a look with no stored timestamp compare older than any
      // server value.
      return LookHandlerPreferences.LOOK.getLong(l.getGuid(), Long.MIN_VALUE);
    }
  }

  /**
   * The version of the look as installed: that of its stored metadata once its files are
   * downloaded (it has a usage row), else -1, lower than any look's version.
   */
  static float getInstalledVersion(LookMetadata l) {
    // Both reads use the readable database; a look whose metadata row exists without a usage row
    // still reports -1.
    if (!IdUsageDao.getById(YMKDatabase.getReadableDatabase(), l.getGuid()).isPresent()) {
      return -1;
    }
    final LookMetadata installed = LookDao.query(YMKDatabase.getReadableDatabase(), l.getGuid());
    return installed != null ? installed.getVersion() : -1;
  }

  /**
   * A look installed again (preloaded): its timestamp is saved, and the handler's copy in memory,
   * if any, is replaced by the new one.
   */
  static void updateLook(LookMetadata l) {
    updateLastModified(l);
    final LookHandler lookHandler = getInstance();
    final Optional<Look> look = ApplyEffectUtility.getValidLook(l.getGuid());
    // Nothing is cached after release (null instance) or when the look no longer validates;
    // otherwise the type string picks the map, and any type other than nail or jewelry goes to the
    // makeup map.
    if (lookHandler != null && look.isPresent()) {
      (look.get().getType().equals(LookCategory.NAIL.typeName) ? lookHandler.nailHandler.looks
          : look.get().getType().equals(LookCategory.JEWELRY.typeName) ? lookHandler.jewelryHandler.looks : lookHandler.looks
      ).put(l.getGuid(), look.get());
    }
  }

  private Optional<LookInfo> loadLookInfo(String lookGuid) {
    // Besides building the LookInfo, this caches the valid look in the map of its type; the put
    // happens before the metadata query, so a look with no metadata row stays cached while absent
    // is returned.
    Optional<Look> looke = ApplyEffectUtility.getValidLook(lookGuid);
    LookInfo lookInfo;
    if (looke.isPresent()) {
      // Type is matched against makeup, then jewelry; every other type, nail included, falls to
      // the last branch and the nail handler's map.
      if (looke.get().getType().equals(LookCategory.MAKEUP.typeName)) {
        looks.put(lookGuid, looke.get());
        LookMetadata item = LookDao.query(YMKDatabase.getReadableDatabase(), lookGuid);
        if (item != null) {
          lookInfo = new LookInfo(looks, item, looke.orNull(), imageSource);
          return Optional.of(lookInfo);
        }
      } else if (looke.get().getType().equals(LookCategory.JEWELRY.typeName)) {
        jewelryHandler.looks.put(lookGuid, looke.get());
        LookMetadata item = LookDao.query(YMKDatabase.getReadableDatabase(), lookGuid);
        if (item != null) {
          lookInfo = new LookInfo(jewelryHandler.looks, item, looke.orNull(), imageSource);
          return Optional.of(lookInfo);
        }
      } else {
        nailHandler.looks.put(lookGuid, looke.get());
        LookMetadata item = LookDao.query(YMKDatabase.getReadableDatabase(), lookGuid);
        if (item != null) {
          lookInfo = new LookInfo(nailHandler.looks, item, looke.orNull(), imageSource);
          return Optional.of(lookInfo);
        }
      }

    }

    // Reached when the look does not validate or its metadata row is missing.
    return Optional.absent();
  }

  static Completable clearAllCompletable() {
    // Failures while deleting makeup files are ignored so the reset below still runs; this touches
    // makeup data only.
    return CacheCleaner.deleteByType(IdUsageDao.Type.MAKEUP_LOOK)
        .onErrorResumeNext(throwable -> Completable.complete())
        .andThen(Completable.fromRunnable(() -> {
          LookHandlerPreferences.resetStatusModifiedDate();
          LookHandlerPreferences.LOOK.clear();

          // Evicting the cached server list makes getList fall back to the makeup guids in the
          // database until the next sync stores a new list.
          LookCache.LookCacheProvider.instance.evictAll();

          // Looked up at run time because the handler may have been released while the deletion
          // ran.
          LookHandler lookHandler = LookHandler.getInstance();
          if (lookHandler != null) {
            lookHandler.clearLooks();
          }
        }));
  }

  static void deleteLooksByServerResponse() {
    Log.d(TAG, "[deleteLooksByServerResponse] start");
    // Without a cached server list no makeup look is removed, but nail and jewelry still run their
    // own pass below.
    LookListResponse response = LookCache.LookCacheProvider.instance.load();

    if (response != null) {
      List<String> lookGuidsFromServer = FluentIterable.from(response.getLooks())
          .transform(item -> item.guid)
          .toList();

      // Makeup guids stored locally but missing from the cached server list; for example local A,
      // B, C against server A, C gives just B.
      List<String> dataShouldBeRemoved = FluentIterable.from(LookIdDao.getGuids(YMKDatabase.getReadableDatabase(), LookCategory.MAKEUP.typeName))
          .filter(lookGuid -> !lookGuidsFromServer.contains(lookGuid))
          .toList();

      // Files, metadata rows and timestamps of each stale look are removed inside one database
      // transaction on the live helper.
      final SQLiteDatabase db = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
      DBUtility.runInTransaction(db, () -> {
        final SharedPreferences.Editor editor = LookHandlerPreferences.LOOK.edit();
        for (String guid : dataShouldBeRemoved) {
          CacheCleaner.deleteById(guid, true);
          LookDao.delete(db, guid);
          editor.remove(guid);
        }
        editor.commit();
      });
    }
    Log.d(TAG, "[deleteLooksByServerResponse] end");

    // Called whether or not a makeup list was cached, so each category is pruned against its own
    // server data.
    NailLookHandler.deleteLooksByServerResponse();
    JewelryLookHandler.deleteLooksByServerResponse();
  }

  /*package*/
  static void deleteLooksForFunStickerQualityChanged() {
    Log.d(TAG, "[deleteLooksForFunStickerQualityChanged] start");
    // Every guid listed is cleared of its cached files and its makeup timestamp, and each removal
    // goes through the same live-database transaction as above.
    List<String> funStickerLookIds = LookIdDao.getFunStickerLookIds(YMKDatabase.getWritableDatabase());
    Log.d(TAG, "[deleteLooksForFunStickerQualityChanged] funStickerLookIds=" + funStickerLookIds);

    // With the timestamp removed, getDownloadedLastModified returns Long.MIN_VALUE for these
    // looks.
    final SQLiteDatabase db = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
    DBUtility.runInTransaction(db, () -> {
      final SharedPreferences.Editor editor = LookHandlerPreferences.LOOK.edit();
      for (String guid : funStickerLookIds) {
        CacheCleaner.deleteById(guid, true);
        editor.remove(guid);
      }
      editor.commit();
    });
    Log.d(TAG, "[deleteLooksForFunStickerQualityChanged] end");
  }

  /**
   * Callback for {@link #checkNeedToUpdate(LookType, CheckNeedToUpdateCallback)}
   */
  public interface CheckNeedToUpdateCallback {
    /**
     * Called when get the check server status result successfully
     *
     * @param needToUpdate true if there are any looks need to update.
     */
    void onSuccess(boolean needToUpdate);

    /**
     * Called if failed to check server status for any reasons.
     *
     * @param e the cause to fail
     */
    void onFailure(Throwable e);
  }

  /**
   * Callback for {@link #checkNeedToUpdateWithGuids(List, CheckNeedToUpdateWithGuidsCallback)}
   */
  public interface CheckNeedToUpdateWithGuidsCallback {
    /**
     * Called when get the check server status result successfully
     *
     * @param result A map of all lookGuids with {@link MakeupItemStatus} to check if they need to update.
     */
    void onSuccess(Map<String, MakeupItemStatus> result);

    /**
     * Called it failed to check server status for any reasons.
     *
     * @param e the cause to fail
     */
    void onFailure(Throwable e);
  }

  /**
   * Callback for {@link #clearAll(LookType, ClearCallback)}
   */
  @FunctionalInterface
  public interface ClearCallback {
    /**
     * Called when clearing data is done.
     */
    void onCleared();
  }

  /**
   * Callback for {@link #download(LookInfo, DownloadCallback)}
   */
  public interface DownloadCallback {
    /**
     * Called when the progress of downloading the look has updated.
     *
     * @param progress the new progress of downloading the look
     */
    void progress(double progress);

    /**
     * Called when downloading the look is done.
     */
    void onSuccess();

    /**
     * Called if failed to download the look for any reasons.
     *
     * @param e the cause to fail
     */
    void onFailure(Throwable e);
  }

  /**
   * Callback for {@link #downloadLooks(List, DownloadLooksCallback)}
   */
  public interface DownloadLooksCallback {
    /**
     * Called when the progress of downloading looks has updated.
     *
     * @param finishedCount current finished count
     * @param totalCount    record count of looks will be downloaded
     */
    void progress(int finishedCount, int totalCount);

    /**
     * Called when all looks download done.
     *
     * @param lookInfos     returned LookInfo list map with {lookGuid, lookInfo}
     * @param failedReasons failure look guid map with {lookGuid, failure cause}
     */
    void onComplete(Map<String, LookInfo> lookInfos, Map<String, Throwable> failedReasons);
  }

  /**
   * Callback for {@link #getList(LookType, GetListCallback)}
   */
  public interface GetListCallback {
    /**
     * Called when the list of downloaded looks is returned.
     *
     * @param looks A list of downloaded looks
     */
    void onSuccess(List<LookInfo> looks);

    /**
     * Called if failed to get the list of downloaded looks for any reasons.
     *
     * @param e the cause to fail
     */
    void onFailure(Throwable e);
  }

  /**
   * Callback for {@link #syncServer(LookType, SyncServerCallback)}
   */
  public interface SyncServerCallback {

    /**
     * Called when synchronizing look data is done.
     */
    void onSuccess();

    /**
     * Called if failed to synchronize look data for any reasons.
     *
     * @param e the cause to fail
     */
    void onFailure(Throwable e);
  }

  /**
   * Callback for {@link #getLookInfosWithGuids(List, GetLookInfosWithGuidsCallback)}
   */
  public interface GetLookInfosWithGuidsCallback {
    /**
     * Called when the list of downloaded looks is returned.
     *
     * @param looks A list of downloaded looks
     */
    void onComplete(List<LookInfo> looks);
  }

  /**
   * onComplete is called on the main thread after deleteLooks ends, whether the deletion succeeded
   * or failed.
   */
  public interface DeleteLooksCallback {
    void onComplete();
  }

  /**
   * Get the singleton instance of LookHandler.
   *
   * @return an instance of LookHandler. null returned if the LookHandler is destroyed.
   */
  public static LookHandler getInstance() {
    // Returns null before init and after release; callers such as addCancelable and updateLook
    // rely on that to skip work on a released handler.
    synchronized (lock) {
      return instance;
    }
  }

  /*package*/
  static void init(Configuration.ImageSource imageSource) {
    Log.d(TAG, "[init] start");

    // A second init while an instance exists keeps the first instance and ignores the new image
    // source.
    if (instance == null) {
      synchronized (lock) {
        // Checked again under the lock so two racing init calls create only one handler.
        if (instance == null) {
          instance = new LookHandler(imageSource);
        }
      }
    }

    Log.d(TAG, "[init] end");
  }

  /*package*/
  static void release() {
    Log.d(TAG, "[release] start");

    if (instance != null) {
      synchronized (lock) {
        if (instance != null) {
          // Disposing first stops pending chains and cancels registered downloads before the maps
          // they write into are cleared.
          instance.disposables.dispose();

          instance.clearLooks();
          instance.nailHandler.release();
          instance.jewelryHandler.release();

          // After this, getInstance returns null, so later addCancelable calls cancel their tasks
          // at once.
          instance = null;
        }
      }
    }

    Log.d(TAG, "[release] end");
  }

  /**
   * 1. Check if there are Looks need to update or not.<br/>
   * 2. Result is notified in {@link CheckNeedToUpdateCallback#onSuccess(boolean)}.
   *
   * @param callback result listener. {@link NullPointerException} will be thrown if null.
   */
  public final void checkNeedToUpdate(LookType lookType, CheckNeedToUpdateCallback callback) {
    Objects.requireNonNull(callback, "callback can't be null");
    callback = Proxies.dispatchUncaughtException(CheckNeedToUpdateCallback.class, callback);

    Log.d(TAG, "[checkNeedToUpdate] start");

    // Nail and jewelry use their sub-handler's own logic; the makeup path below is added to
    // disposables.
    if (LookType.NAIL == lookType) {
      nailHandler.checkNeedToUpdate(callback);
    } else if (LookType.JEWELRY == lookType) {
      jewelryHandler.checkNeedToUpdate(callback);
    } else {
      final CheckNeedToUpdateCallback finalCallback = callback;
      Disposable disposable = Single.defer(() -> {
        // A changed look language forces true without any network call, since the installed looks
        // must be replaced.
        if (SettingHelper.isLookLanguageChanged()) {
          return Single.just(Boolean.TRUE);
        }

        String messageDigest = LookHandlerPreferences.getMessageDigest();

        // The server answers 304 when the stored digest still matches, meaning nothing changed,
        // which maps to false; any other response code maps to true.
        return new NetworkCacheRequests.LookListBuilder(messageDigest, true)
            .build()
            .flatMap(l -> Single.just(l.getResponseCode() != 304));
      })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(needToUpdate -> {
            Log.d(TAG, "[checkNeedToUpdate] success. needToUpdate=" + needToUpdate);
            finalCallback.onSuccess(needToUpdate);
          }, throwable -> {
            Log.e(TAG, "[checkNeedToUpdate] query failed", throwable);
            finalCallback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
          });

      disposables.add(disposable);
    }
  }

  /**
   * 1. Check if there are Looks in given lookGuids need to update or not.<br/>
   * 2. Result is notified in {@link CheckNeedToUpdateWithGuidsCallback#onSuccess(Map)}.
   *
   * @param callback result listener. {@link NullPointerException} will be thrown if null.
   */
  public final void checkNeedToUpdateWithGuids(List<String> lookGuids,
                                               CheckNeedToUpdateWithGuidsCallback callback) {
    Objects.requireNonNull(lookGuids, "lookGuids can't be null");
    Objects.requireNonNull(callback, "callback can't be null");
    callback = Proxies.dispatchUncaughtException(CheckNeedToUpdateWithGuidsCallback.class, callback);

    Log.d(TAG, "[checkNeedToUpdateWithGuids] start, lookGuids.size=" + lookGuids.size());

    // Filled as a side effect of the map step; guids for which the server returns no metadata item
    // never appear in it.
    final Map<String, MakeupItemStatus> needToUpdateMap = new ConcurrentHashMap<>();
    final CheckNeedToUpdateWithGuidsCallback finalCallback = callback;
    Disposable disposable = queryLookMetadata(lookGuids)
        .subscribeOn(Schedulers.io())
        .flattenAsObservable(Functions.identity())
        .map(i -> {
          String guid = i.getGuid();
          // Checks run in order: status 1 gives NOT_FOUND, status 2 gives NOT_SUPPORTED, a look
          // that does not validate locally gives OUTDATED, then a server time newer than the
          // stored time of its category gives OUTDATED. For example stored 100 against server 120
          // gives OUTDATED, stored 120 gives UPDATED; a missing stored time counts as 0.
          MakeupItemStatus status =
              i.getStatusCode() == 1 ? MakeupItemStatus.NOT_FOUND :
                  i.getStatusCode() == 2 ? MakeupItemStatus.NOT_SUPPORTED :
                      !ApplyEffectUtility.getValidLook(guid).isPresent() ? MakeupItemStatus.OUTDATED :
                          (i.getCategory() == LookCategory.MAKEUP && i.getLastModified() > LookHandlerPreferences.LOOK.getLong(guid, 0L)) ? MakeupItemStatus.OUTDATED :
                              (i.getCategory() == LookCategory.NAIL && i.getLastModified() > NailLookHandlerPreferences.LOOK.getLong(guid, 0L)) ? MakeupItemStatus.OUTDATED :
                                  (i.getCategory() == LookCategory.JEWELRY && i.getLastModified() > JewelryLookHandlerPreferences.LOOK.getLong(guid, 0L)) ? MakeupItemStatus.OUTDATED :
                                      MakeupItemStatus.UPDATED;
          needToUpdateMap.put(guid, status);
          return i;
        })
        .toList()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(list -> {
              Log.d(TAG, "[checkNeedToUpdateWithGuids] success, needToUpdateMap.size" + needToUpdateMap.size());
              // The list emitted by toList only marks completion; the result delivered is the map
              // filled above.
              finalCallback.onSuccess(needToUpdateMap);
            },
            throwable -> {
              Log.e(TAG, "[checkNeedToUpdateWithGuids] failed", throwable);
              finalCallback.onFailure(throwable);
            });

    disposables.add(disposable);
  }

  /**
   * 1. Clear downloaded looks.<br/>
   * 2. Result is notified in {@link ClearCallback#onCleared()}.
   *
   * @param callback result listener. {@link NullPointerException} will be thrown if null.
   */
  public final void clearAll(LookType lookType, ClearCallback callback) {
    Objects.requireNonNull(callback, "callback can't be null");
    final ClearCallback finalCallback = Proxies.dispatchUncaughtException(ClearCallback.class, callback);

    Log.d(TAG, "[clearAll] start");

    if (LookType.NAIL == lookType) {
      nailHandler.clearAll(callback);
    } else if (LookType.JEWELRY == lookType) {
      jewelryHandler.clearAll(callback);
    } else {
      // doOnTerminate calls onCleared on the main thread whether clearing succeeded or failed.
      Disposable disposable = clearAllCompletable()
          .observeOn(AndroidSchedulers.mainThread())
          .doOnTerminate(finalCallback::onCleared)
          .subscribe(() -> Log.d(TAG, "[clearAll] ended."),
              throwable -> Log.d(TAG, "[clearAll] failed.", throwable));

      disposables.add(disposable);
    }
  }

  public final void deleteLooks(List<String> lookGuids, DeleteLooksCallback callback) {
    Objects.requireNonNull(lookGuids, "lookGuids can't be null");
    Objects.requireNonNull(callback, "callback can't be null");
    callback = Proxies.dispatchUncaughtException(DeleteLooksCallback.class, callback);

    Log.d(TAG, "[deleteLooks] start, lookGuids.size=" + lookGuids.size());

    // Runs on io; each guid loses its cached files, its makeup map entry and its makeup timestamp,
    // and the whole list is then handed to both sub-handlers, so callers need not group guids by
    // category.
    Disposable disposable = Completable.fromRunnable(() -> {
      final SharedPreferences.Editor editor = LookHandlerPreferences.LOOK.edit();
      for (String guid : lookGuids) {
        CacheCleaner.deleteById(guid, true);
        looks.remove(guid);
        editor.remove(guid);
      }
      editor.commit();

      // Passed only after the makeup timestamps are committed; onComplete fires through
      // doOnTerminate even if this throws.
      nailHandler.deleteLooks(lookGuids);
      jewelryHandler.removeLooks(lookGuids);
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnTerminate(callback::onComplete)
        .subscribe(
            () -> Log.d(TAG, "[deleteLooks] success"),
            throwable -> Log.d(TAG, "[deleteLooks] failed", throwable));

    disposables.add(disposable);
  }

  /**
   * 1. Download a specific look.<br/>
   * 2. Progress & result is notified in {@link DownloadCallback}.
   *
   * @param lookInfo the look info to download
   * @param callback result listener. {@link NullPointerException} will be thrown if null.
   * @return {@link Cancelable} object to cancel download.
   * @throws NullPointerException lookInfo is null
   */
  public final Cancelable download(LookInfo lookInfo, DownloadCallback callback) {
    Objects.requireNonNull(lookInfo, "lookInfo can't be null");
    Objects.requireNonNull(callback, "callback can't be null");
    final DownloadCallback finalCallback = Proxies.dispatchUncaughtException(DownloadCallback.class, callback);

    Log.d(TAG, "[download] start, lookInfo.getGuid=" + lookInfo.getGuid());

    // Registered before any work starts, so release cancels this download even if the caller drops
    // the returned object.
    final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("download");
    addCancelable(cancelable);

    Disposable disposable = Single.just(lookInfo.getMakeupItemMetadata())
        .subscribeOn(Schedulers.io())
        .flatMap(metadata -> {
          // Cancellation before the task is built surfaces as an error handled in the subscriber
          // below.
          cancelable.throwIfCanceled();

          // The task runs on the download scheduler, which waits on its future without
          // interruption, then hands the result back to io; progress reports are posted one by one
          // to the unwrapped callback.
          return Single.fromCallable(() -> PanelDownloadTask.builder(metadata)
              .setCacheStrategy(DownloadCacheStrategy.CACHE_FIRST)
              .setImageSource(imageSource)
              .setTaskCancelable(cancelable)
              .setTaskPriority(NetworkTaskManager.TaskPriority.LOW)
              .build()
              .toSingle(report -> PfCommons.post(() -> callback.progress(report.getProgress())), null)
              .toFuture())
              .map(MoreFutures::getUninterruptibly)
              .subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER)
              .observeOn(Schedulers.io());
        })
        .map((metadata) -> {
          // After the files land the look is validated again by its look id and cached in the map
          // of its type under the guid; a look that does not validate is simply not cached, and
          // onSuccess still follows.
          Optional<Look> looke = ApplyEffectUtility.getValidLook(lookInfo.getMakeupItemMetadata().getLookId());
          if (looke.isPresent()) {
                    (looke.get().getType().equals(LookCategory.NAIL.typeName) ? nailHandler.looks
                    : looke.get().getType().equals(LookCategory.JEWELRY.typeName) ? jewelryHandler.looks : looks
                    ).put(lookInfo.getGuid(), looke.get());
          }
          return metadata;
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> {
              Log.d(TAG, "[download] success");
              finalCallback.onSuccess();
            },
            throwable -> {
              // A cancelled download surfaces as SkipCallbackException and ends silently; any
              // other error reaches onFailure, with missing network wrapped by
              // InternalErrorRetriever.
              if (throwable instanceof SkipCallbackException) {
                Log.d(TAG, "[download] canceled. guid=" + lookInfo.getGuid(), throwable);
              } else {
                Log.e(TAG, "[download] failed. guid=" + lookInfo.getGuid(), throwable);
                finalCallback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
              }
            });

    disposables.add(disposable);

    return cancelable;
  }

  /**
   * 1. Download multiple specific looks.<br/>
   * 2. Progress & result is notified in {@link DownloadLooksCallback}.
   *
   * @param lookGuids the look guids to download
   * @param callback  result listener. {@link NullPointerException} will be thrown if null.
   * @return {@link Cancelable} object to cancel download.
   * @throws NullPointerException lookGuids or callback is null
   */
  public final Cancelable downloadLooks(List<String> lookGuids, DownloadLooksCallback callback) {
    Objects.requireNonNull(lookGuids, "lookGuids can't be null");
    Objects.requireNonNull(callback, "callback can't be null");
    final DownloadLooksCallback finalCallback = Proxies.dispatchUncaughtException(DownloadLooksCallback.class, callback);

    Log.d(TAG, "[downloadLooks] start, lookGuids.size=" + lookGuids.size());

    // An empty list completes with two empty maps through a post and returns the NOP cancelable
    // without touching the network.
    if (lookGuids.isEmpty()) {
      Log.d(TAG, "Look GUID list is empty.");
      PfCommons.post(() -> finalCallback.onComplete(Collections.emptyMap(), Collections.emptyMap()));
      return DownloadTaskCancelable.NOP;
    }

    final int totalCount = lookGuids.size();
    final AtomicInteger finishCount = new AtomicInteger();
    final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("downloadLooks");
    addCancelable(cancelable);

    final Map<String, LookInfo> lookInfos = new ConcurrentHashMap<>();
    final Map<String, Throwable> failReasons = new ConcurrentHashMap<>();
    // Runs at subscription on an io thread; each path a guid can take ends in exactly one
    // notifyProgress call, whether found locally, failed in the metadata query, invalid, failed in
    // download, or completed.
    final Callable<Observable<LookMetadata>> observableCallable = () -> {
      // Progress starts at zero; with 5 guids of which 2 are local, the caller sees 0/5, then 1/5
      // and 2/5 before any download.
      PfCommons.post(() -> callback.progress(0, totalCount));

      final List<String> notExistedLookGuids = new ArrayList<>();
      // Guids already installed are answered from local data and never downloaded again.
      for (String lookGuid : lookGuids) {
        if (queryLocalLook(lookInfos, lookGuid)) {
          notifyProgress(callback, finishCount, totalCount);
        } else {
          notExistedLookGuids.add(lookGuid);
        }
      }

      if (notExistedLookGuids.isEmpty()) {
        return Observable.empty();
      }

      // Checked after the local pass so a cancel stops the chain before any network request.
      cancelable.throwIfCanceled();

      return queryLookMetadata(notExistedLookGuids)
          .subscribeOn(Schedulers.io())
          .onErrorReturn(throwable -> {
            // A failed metadata query fails every remaining guid with the same cause and advances
            // progress once per guid, so the chain goes on with no items.
            Log.e(TAG, "Get look metadata failed. guids=" + notExistedLookGuids, throwable);

            for (String lookGuid : notExistedLookGuids) {
              failReasons.put(lookGuid, throwable);
              notifyProgress(callback, finishCount, totalCount);
            }

            return Collections.emptyList();
          })
          .flattenAsObservable(metadata -> {
            // Checked as each batch result arrives, so a cancel stops the chain before downloads
            // start.
            cancelable.throwIfCanceled();
            return metadata;
          });
    };

    // flatMapSingle subscribes to every look's download without waiting for earlier ones, so
    // downloads may overlap as far as the download scheduler allows.
    Disposable disposable = Observable.defer(observableCallable)
        .flatMapSingle(metadata -> {
          cancelable.throwIfCanceled();

          final String guid = metadata.getGuid();

          // Metadata that fails validation is recorded as a failure and yields absent, which the
          // filter below drops.
          try {
            ApplyEffectUtility.validateLook(metadata);
          } catch (Throwable throwable) {
            Log.e(TAG, "Invalid look metadata. guid=" + guid, throwable);

            failReasons.put(guid, throwable);
            notifyProgress(callback, finishCount, totalCount);

            return Single.just(Optional.<LookMetadata>absent());
          }

          // Each look's task runs on the download scheduler and is awaited there without
          // interruption, then the result moves back to io.
          return Single.fromCallable(() -> PanelDownloadTask.builder(metadata)
              .setCacheStrategy(DownloadCacheStrategy.CACHE_FIRST)
              .setImageSource(imageSource)
              .setTaskCancelable(cancelable)
              .setTaskPriority(NetworkTaskManager.TaskPriority.LOW)
              .build()
              .toSingle()
              .map(report -> {
                // The timestamp is saved only after the task reports success, so a failed download
                // keeps the previous timestamp.
                updateLastModified(metadata);
                return Optional.of(metadata);
              })
              .onErrorReturn(throwable -> {
                // A cancel is rethrown to end the whole chain, skipping onComplete; any other
                // error fails only this guid, and the others go on.
                if (throwable instanceof SkipCallbackException) {
                  Log.d(TAG, "[downloadLooks] canceled. guid=" + guid, throwable);
                  throw Unchecked.of(throwable);
                } else {
                  Log.e(TAG, "[downloadLooks] download look failed. guid=" + guid, throwable);

                  failReasons.put(guid, throwable);
                  notifyProgress(callback, finishCount, totalCount);

                  return Optional.absent();
                }
              })
              .toFuture())
              .map(MoreFutures::getUninterruptibly)
              .subscribeOn(FileDownloader.DOWNLOAD_SCHEDULER)
              .observeOn(Schedulers.io());
        })
        .filter(Optional::isPresent)
        .map(Optional::get)
        .map(mi -> {
          // Only looks whose download succeeded reach this step; they are validated again and
          // cached in the map of their type.
          String guide = mi.getGuid();
          LookInfo lookInfo;
          try {
            final Optional<Look> lookOptional = ApplyEffectUtility.getValidLook(guide);

            // A downloaded look that does not validate lands in neither result map but still
            // advances progress below.
            if (lookOptional.isPresent()) {
              if (lookOptional.get().getType().equals(LookCategory.MAKEUP.typeName)) {
                looks.put(guide, lookOptional.get());
                lookInfo = new LookInfo(looks, mi, lookOptional.orNull(),imageSource);
              } else if (lookOptional.get().getType().equals(LookCategory.JEWELRY.typeName)) {
                jewelryHandler.looks.put(guide, lookOptional.get());
                lookInfo = new LookInfo(jewelryHandler.looks, mi, lookOptional.orNull(),imageSource);

              } else {
                nailHandler.looks.put(guide, lookOptional.get());
                lookInfo = new LookInfo(nailHandler.looks, mi, lookOptional.orNull(), imageSource);
              }
              lookInfos.put(guide, lookInfo);
            }
            notifyProgress(callback, finishCount, totalCount);
          } catch (Throwable throwable) {
            Log.e(TAG, "Create LookInfo failed. guid=" + guide, throwable);

            failReasons.put(guide, throwable);
            notifyProgress(callback, finishCount, totalCount);
          }

          return mi;
        })
        .subscribeOn(Schedulers.io())
        .toList()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> {
              Log.d(TAG, "[downloadLooks] success, lookInfos.size=" + lookInfos.size());

              // Both maps are concurrent because entries are added from io and download threads
              // before this main-thread delivery.
              finalCallback.onComplete(lookInfos, failReasons);
            },
            throwable -> {
              // Cancellation ends silently; any other error still delivers whatever was collected
              // so far, so the caller always gets onComplete unless cancelled.
              if (throwable instanceof SkipCallbackException) {
                Log.d(TAG, "[downloadLooks] canceled.", throwable);
              } else {
                Log.e(TAG, "[downloadLooks] shouldn't failed!!!", throwable);

                finalCallback.onComplete(lookInfos, failReasons);
              }
            });

    disposables.add(disposable);

    return cancelable;
  }

  /**
   * 1. Get a list of downloaded Look.<br/>
   * 2. Result is notified in {@link GetListCallback}.
   *
   * @param callback result listener. {@link NullPointerException} will be thrown if null.
   * @throws NullPointerException callback is null
   */
  public final void getList(LookType lookType, GetListCallback callback) {
    Objects.requireNonNull(callback, "callback can't be null");
    // Read once at call time, so a configuration change during the query does not mix keying
    // schemes within one result.
    final boolean isMappingMode = PerfectLib.configuration.isMappingMode;
    callback = Proxies.dispatchUncaughtException(GetListCallback.class, callback);

    Log.d(TAG, "[getList] start");

    if (LookType.NAIL == lookType) {
      nailHandler.getList(callback);
    } else if (LookType.JEWELRY == lookType) {
      jewelryHandler.getList(callback);
    } else {
      final GetListCallback finalCallback = callback;

      // While a makeup sync runs, the list could mix old and new data, so the call fails on the
      // main thread instead.
      if (syncCancelable.get() != null) {
        PfCommons.post(() -> {
          Log.e(TAG, "[getList] failed. Data is synchronizing.");
          finalCallback.onFailure(new IllegalStateException("Data is synchronizing."));
        });
        return;
      }

      // Guids come from the cached server list when one exists, else from the makeup guids stored
      // in the database, as after clearAllCompletable evicted the list.
      Disposable disposable = Single.fromCallable(() -> {
        LookListResponse response = LookCache.LookCacheProvider.instance.load();
        if (response != null) {
          return FluentIterable.from(response.getLooks())
              .transform(b -> b.guid)
              .toList();
        } else {
          return LookIdDao.getGuids(YMKDatabase.getReadableDatabase(), LookCategory.MAKEUP.typeName);
        }
      })
          .subscribeOn(Schedulers.io())
          .flattenAsObservable(Functions.identity())
          .map(lookGuid -> {
            // Guids without a metadata row are logged and dropped by the filter below.
            LookMetadata item = LookDao.query(YMKDatabase.getReadableDatabase(), lookGuid);
            if (item == null) {
              Log.e(TAG, "Can't find metadata of " + lookGuid);
            }

            return Optional.fromNullable(item);
          })
          .filter(Optional::isPresent)
          .map(Optional::get)
          .map(lookMetadata -> {
            String guide = lookMetadata.getGuid();
            final String LooKCompatibleId = lookMetadata.getCompatibleId();
            final Optional<Look> lookOptional = ApplyEffectUtility.getValidLook(guide);
            if (lookOptional.isPresent()) {
              // In mapping mode a non-empty compatible id replaces the guid as the map key; for
              // compatible id "X" the look is cached under "X", otherwise under its guid.
              final String key = isMappingMode && !TextUtils.isEmpty(LooKCompatibleId) ? LooKCompatibleId : guide;
              looks.put(key, lookOptional.get());
            }
            // A LookInfo is returned even when the look does not validate, with a null look, so
            // the list covers every guid that has metadata.
            return new LookInfo(looks, lookMetadata, lookOptional.orNull(),imageSource);
          })
          .toList()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(result -> {
                Log.d(TAG, "[getList] success, result.size=" + result.size());

                finalCallback.onSuccess(result);
              },
              throwable -> {
                Log.e(TAG, "[getList] failed", throwable);

                finalCallback.onFailure(throwable);
              });

      disposables.add(disposable);
    }
  }

  /**
   * 1. Synchronize the looks with server.<br/>
   * 2. Result is notified in {@link SyncServerCallback}.
   *
   * @param callback result listener. {@link NullPointerException} will be thrown if null.
   * @return {@link Cancelable} object to cancel synchronizing server.
   * @throws NullPointerException callback is null.
   */
  public final Cancelable syncServer(LookType lookType, SyncServerCallback callback) {
    Objects.requireNonNull(callback, "callback can't be null");
    callback = Proxies.dispatchUncaughtException(SyncServerCallback.class, callback);

    Log.d(TAG, "[syncServer] start");

    if (LookType.NAIL == lookType) {
      return nailHandler.syncServer(callback);
    } else if (LookType.JEWELRY == lookType) {
      return jewelryHandler.syncServer(callback);
    } else {
      final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServer");
      addCancelable(cancelable);

      // A new makeup sync cancels the previous one and takes its place; the doOnSuccess, doOnError
      // and doOnDispose steps below clear the field only if it still holds this run's cancelable.
      Cancelable oldCancelable = syncCancelable.getAndSet(cancelable);
      if (oldCancelable != null) {
        oldCancelable.cancel();
      }

      final SyncServerCallback finalCallback = callback;
      // Runs on io at subscription; a changed look language first clears all makeup data, and the
      // language setting is synced only when that step completes.
      Disposable disposable = Completable.defer(() -> {
        cancelable.throwIfCanceled();

        if (SettingHelper.isLookLanguageChanged()) {
          return clearAllCompletable();
        } else {
          return Completable.complete();
        }
      })
          .subscribeOn(Schedulers.io())
          .doOnComplete(SettingHelper::syncLookLanguageSetting)
          .andThen(Single.defer(() -> {
            cancelable.throwIfCanceled();

            String messageDigest = LookHandlerPreferences.getMessageDigest();

            // The stored digest lets the server answer 304 when its list has not changed.
            return new NetworkCacheRequests.LookListBuilder(messageDigest, false)
                .build()
                .flatMap(resultData -> {
                  // 304 ends the sync with no changes: no timestamps are written and the digest is
                  // kept.
                  if (resultData.getResponseCode() == 304) {
                    return Single.just(Collections.<LookMetadata>emptyList());
                  }

                  // Metadata is queried for every listed guid before timestamps and digest are
                  // stored, so a failed query leaves both untouched and the next sync repeats the
                  // full request.
                  return Single.just(resultData.getResult().getLooks())
                      .flatMap(result -> queryLookMetadata(Lists.transform(result, li -> li.guid))
                          .map(looks -> {
                            final SharedPreferences.Editor editor = LookHandlerPreferences.LOOK.edit();
                            for (LookListItem item : result) {
                              // A stored timestamp is that of the downloaded look; it stays, so a
                              // newer look on the server is still found outdated.
                              if (!LookHandlerPreferences.LOOK.contains(item.guid)) {
                                editor.putLong(item.guid, item.lastModified);
                              }
                            }
                            // The digest is saved only after this commit succeeds, marking the
                            // list as processed.
                            editor.commit();

                            return looks;
                          }))
                      .doOnSuccess(items -> LookHandlerPreferences.saveMessageDigest(resultData.getResult().getMessageDigest()));
                });
          }))
          .doOnSuccess(items -> syncCancelable.compareAndSet(cancelable, null))
          .doOnError(throwable -> syncCancelable.compareAndSet(cancelable, null))
          .doOnDispose(() -> syncCancelable.compareAndSet(cancelable, null))
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(result -> {
                Log.d(TAG, "[syncServer] success");
                finalCallback.onSuccess();
              },
              throwable -> {
                // Cancellation ends silently; other errors reach onFailure with missing network
                // wrapped.
                if (throwable instanceof SkipCallbackException) {
                  Log.d(TAG, "[syncServer] canceled.", throwable);
                } else {
                  Log.e(TAG, "[syncServer] failed", throwable);

                  finalCallback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                }
              });

      disposables.add(disposable);

      return cancelable;
    }
  }

  /**
   * 1. Get a list of downloaded Look with given look guids.<br/>
   * 2. Result is notified in {@link GetLookInfosWithGuidsCallback}.
   *
   * @param lookGuids the look guids you find.
   * @param callback    result listener. {@link NullPointerException} will be thrown if null.
   * @throws NullPointerException lookGuids or callback is null
   */
  public final void getLookInfosWithGuids(List<String> lookGuids, GetLookInfosWithGuidsCallback callback) {
    Objects.requireNonNull(lookGuids, "lookGuids can't be null");
    Objects.requireNonNull(callback, "callback can't be null");
    callback = Proxies.dispatchUncaughtException(GetLookInfosWithGuidsCallback.class, callback);

    Log.d(TAG, "[getLookInfosWithGuids] start, lookGuids.size=" + lookGuids.size());

    final GetLookInfosWithGuidsCallback finalCallback = callback;
    // concatMap loads one guid at a time, so results keep the order of lookGuids; loading also
    // caches each valid look in the map of its type.
    Disposable disposable = Observable.fromIterable(lookGuids)
        .subscribeOn(Schedulers.io())
        .concatMap(guid -> Observable.fromCallable(() -> loadLookInfo(guid))
            .onErrorReturn(error -> {
              // A guid that fails to load is dropped instead of failing the whole request, as are
              // guids not installed.
              Log.e(TAG, "getDownloadedLookInfo failed", error);
              return Optional.absent();
            }))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .toList()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            result -> {
              Log.d(TAG, "[getLookInfosWithGuids] success, result.size=" + result.size());
              finalCallback.onComplete(result);
            },
            throwable -> {
              // Any unexpected error still answers with an empty list, so the caller always gets
              // onComplete.
              Log.e(TAG, "[getLookInfosWithGuids] shouldn't failed!!!", throwable);
              finalCallback.onComplete(Collections.emptyList());
            });

    disposables.add(disposable);
  }

}
