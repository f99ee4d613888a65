/*
 * Keeps the device's jewelry looks in step with a server list and hands them out as LookInfo
 * objects. syncServer works on an io thread. If the look language setting changed, it first wipes
 * all jewelry data. It then asks the server using the saved digest, records each look's
 * lastModified in JewelryLookHandlerPreferences.LOOK, and saves the returned item list with its
 * look tree. getList reads the stored list, or the jewelry rows in the look database when that
 * list does not parse, and resolves each guid to metadata and a look before reporting on the main
 * thread. The two share pendingSync, and getList is refused while a sync is in flight; every
 * subscription goes into disposables, which release disposes.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.hc.preferences.JewelryLookHandlerPreferences;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook.JewelryLookResponse;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles jewelry looks.
 * Call {@link #syncServer(LookHandler.SyncServerCallback)} first, it will fetch looks from server to {@link JewelryLookHandlerPreferences}. And then call {@link #getList(LookHandler.GetListCallback)} to get the looks.
 */
final class JewelryLookHandler
{
    /**
     * Holds every subscription and each sync's cancel hook. After release disposes it, RxJava
     * disposes anything added later straight away, so the handler cannot be used again after
     * release.
     */
    final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Looks resolved by getList, keyed by guid. getList writes it on an io thread, and removeLooks
     * and clearLooks change it from their callers' threads. The map itself, not a copy, is handed
     * to every LookInfo.
     */
    final Map<String, YMKPrimitiveData.Look> looks = new ConcurrentHashMap<>();
    /**
     * The cancelable of the sync now in flight, or null. syncServer sets it, and a finishing sync
     * clears it only if it is still the stored one.
     */
    private final AtomicReference<Cancelable> pendingSync = new AtomicReference<>();
    /**
     * Passed unchanged into every LookInfo that getList builds.
     */
    private Configuration.ImageSource imageSource;

    JewelryLookHandler(Configuration.ImageSource imageSource)
    {
        this.imageSource = imageSource;
    }

    final static String TAG = "JewelryLookHandler";

    static void saveLookTimestamp(LookMetadata metadata)
    {
        // The commit below writes synchronously, so these timestamp helpers must run off the main
        // thread.
        Threads.assertWorkerThread();
        long lastModified = metadata.getLastModified();
        // Keyed by look guid; getLookTimestamp later reads this same entry.
        SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit().putLong(metadata.getGuid(), lastModified);
        editor.commit();
    }

    static void removeLookTimestamp(String guid)
    {
        Threads.assertWorkerThread();
        SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit().remove(guid);
        editor.commit();
    }

    static long getLookTimestamp(LookMetadata metadata)
    {
        Threads.assertWorkerThread();
        String guid = metadata.getGuid();
        // Long.MIN_VALUE means no timestamp is stored, and it is smaller than any real
        // lastModified value.
        long lastModified = JewelryLookHandlerPreferences.LOOK.getLong(guid, Long.MIN_VALUE);
        return lastModified;
    }

    private SingleSource<?> syncLooksFromServer(DownloadTaskCancelable task) throws Exception
    {
        // Stops before any network work if this sync was already canceled or replaced by a newer
        // one.
        task.throwIfCanceled();

        // The digest goes with the request, and the code below reads a 304 answer as "list
        // unchanged".
        String previousEtag = JewelryLookHandlerPreferences.getMessageDigest();

        return new NetworkCacheRequests.JewelryLookBuilder(previousEtag) //
                .build() //
                .flatMap(response -> {
                    // 304: the look list hasn't changed since the saved digest.
                    if (response.getResponseCode() == 304)
                    {
                        // Nothing is written in this case, so the timestamps, saved list and look
                        // tree keep their previous values.
                        return Single.just(Collections.emptyList());
                    }

                    JewelryLookResponse result = (JewelryLookResponse) Objects.requireNonNull(response.getResult());

                    return Single.just(result.getItems()) //
                            .flatMap(items -> LookHandler.queryLookMetadata(Lists.transform(items, item -> Objects.requireNonNull(item).guid)) //
                                    .map(missingLookGuids -> {
                                        // Timestamps are written only after LookHandler.queryLookMetadata
                                        // succeeds, all in one commit.
                                        SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit();
                                        for (JewelryLookResponse.JewelryLookItem item : items)
                                        {
                                            // A stored value is the downloaded look's; it stays, so a
                                            // newer look on the server is still found outdated.
                                            if (!JewelryLookHandlerPreferences.LOOK.contains(item.guid))
                                            {
                                                editor.putLong(item.guid, item.lastModified);
                                            }
                                        }
                                        // A single synchronous commit covers all new entries. An
                                        // empty item list commits an empty edit.
                                        editor.commit();
                                        return missingLookGuids;
                                    })) //
                            .doOnSuccess(missingLooks -> {
                                // Runs only after the metadata query and the timestamp commit
                                // succeed. An error before this point leaves the previously saved
                                // list and look tree in place.
                                String json = GsonHelper.GSON_NO_EMPTY_STRING.toJson(result.getItems());
                                JewelryLookHandlerPreferences.saveLookTree(result.getLookTree(), json);
                            });
                }); //
    }

    static void deleteLooksByServerResponse()
    {
        Log.d(TAG, "[deleteLooksByServerResponse] start");

        // Reads the stored jewelry look list as JSON. If it parses to null, nothing is deleted.
        String json = JewelryLookHandlerPreferences.getJewelryLookList();
        List<JewelryLookResponse.JewelryLookItem> items = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(json, new TypeToken<List<JewelryLookResponse.JewelryLookItem>>()
        {
        }.getType());
        if (items != null)
        {
            List<String> responseLookGuids = FluentIterable.from(items).transform(item -> Objects.requireNonNull(item).guid).toList();

            // filter local looks those aren't exists in the response.
            List<String> localLookGuids = LookDao.queryGuidsByType(YMKDatabase.getReadableDatabase(), LookType.LookCategory.JEWELRY.value, new String[0]);
            // Obsolete looks are local jewelry looks missing from the list. For example, local [A,
            // B, C] and list [B, C, D] leave only A to delete; D is not fetched here.
            List<String> obsoleteLookGuids = FluentIterable.from(localLookGuids).filter(localLookGuid -> !responseLookGuids.contains(localLookGuid)).toList();

            SQLiteDatabase db = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();

            // Each obsolete look loses its cache entries, its database row and its timestamp
            // inside one database transaction. The timestamp removals are committed together at
            // the end.
            DBUtility.runInTransaction(db, () -> {
                SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit();
                for (String obsoleteLookGuid : obsoleteLookGuids)
                {
                    CacheCleaner.deleteById(obsoleteLookGuid, true);
                    LookDao.delete(db, obsoleteLookGuid);
                    editor.remove(obsoleteLookGuid);
                }
                editor.commit();
            });
        }
        Log.d(TAG, "[deleteLooksByServerResponse] end");
    }

    private void clearLooks()
    {
        // Drops only the in-memory looks; preferences and database rows stay.
        looks.clear();
    }

    static Completable clearAllCompletable()
    {
        // Cache deletion errors are swallowed so that the preference clear and the in-memory clear
        // below still run.
        return CacheCleaner.deleteByType(IdUsageDao.Type.JEWELRY_LOOK) //
                .onErrorResumeNext(e -> Completable.complete()) //
                .andThen(Completable.fromRunnable(() -> {
                    JewelryLookHandlerPreferences.clearAll();
                    // Because this method is static, it reaches the jewelry handler through the
                    // LookHandler singleton. When there is no instance, only storage is cleared.
                    LookHandler instance = LookHandler.getInstance();
                    if (instance != null)
                    {
                        instance.jewelryHandler.clearLooks();
                    }
                }));
    }

    final Cancelable syncServer(LookHandler.SyncServerCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d(TAG, "[syncServer] start");
        DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServer");
        Log.d(TAG, "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
        // Registering the cancel hook first lets release cancel this sync even before its
        // subscription is added below.
        disposables.add(Disposables.fromRunnable(cancelable::cancel));
        {
            // Starting a new sync cancels any older sync still in flight, so only the newest one
            // stays pending.
            Cancelable previousSyncServerCancelable = this.pendingSync.getAndSet(cancelable);
            if (previousSyncServerCancelable != null)
            {
                previousSyncServerCancelable.cancel();
            }
        }

        // The language setting is recorded only after the optional clear completes. If the clear
        // fails, the change is still detected on the next call and the clear runs again. On
        // success, error and dispose, pendingSync is reset with compareAndSet, so a replaced sync
        // cannot erase a newer sync's marker.
        Disposable disposable = Completable.defer(() -> {
            cancelable.throwIfCanceled();

            if (SettingHelper.isJewelryLookLanguageChanged())
            {
                return clearAllCompletable();
            }
            else
            {
                return Completable.complete();
            }
        }).subscribeOn(Schedulers.io()) //
                .doOnComplete(SettingHelper::syncJewelryLookLanguageSetting
                ).andThen(Single.defer(() -> syncLooksFromServer(cancelable)))
                .doOnSuccess(items -> pendingSync.compareAndSet(cancelable, null))
                .doOnError(e -> pendingSync.compareAndSet(cancelable, null))
                .doOnDispose(() -> pendingSync.compareAndSet(cancelable, null)) //
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                    Log.d(TAG, "[syncServer] success");
                    callback.onSuccess();
                }, e -> {
                    // SkipCallbackException is treated as a cancellation: it is logged and the
                    // callback receives nothing.
                    if (e instanceof SkipCallbackException)
                    {
                        Log.d(TAG, "[syncServer] canceled.", e);
                    }
                    else
                    {
                        Log.e(TAG, "[syncServer] failed", e);
                        // Any other error is passed through wrapNoNetworkExceptionIfNecessary
                        // before it reaches onFailure.
                        callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(e));
                    }
                }
                );
        this.disposables.add(disposable);
        // The caller cancels through the same object that pendingSync holds and that
        // throwIfCanceled checks.
        return cancelable;
    }

    final void release()
    {
        Log.d(TAG, "[release] start");
        // Disposing cancels every sync through its registered hook and stops delivery to any
        // callback still waiting.
        disposables.dispose();

        clearLooks();

        Log.d(TAG, "[release] end");
    }

    final void checkNeedToUpdate(LookHandler.CheckNeedToUpdateCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d(TAG, "[checkNeedToUpdate] start");

        Disposable disposable = Single.defer(() -> {
            // A changed language always counts as needing an update, with no request sent.
            if (SettingHelper.isJewelryLookLanguageChanged())
            {
                return Single.just(true);
            }
            String requestMessageDigest = JewelryLookHandlerPreferences.getMessageDigest();

            return new NetworkCacheRequests.JewelryLookBuilder(requestMessageDigest).build() //
                    .flatMap(x -> Single.just(x.getResponseCode() != 304));
        }) //
                .subscribeOn(Schedulers.io()) //
                .observeOn(AndroidSchedulers.mainThread()) //
                .subscribe(needToUpdate -> {
                    Log.d(TAG, "[checkNeedToUpdate] success. needToUpdate=" + needToUpdate);
                    callback.onSuccess(needToUpdate);
                }, e -> {
                    Log.e(TAG, "[checkNeedToUpdate] query failed", e);
                    callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(e));
                });

        disposables.add(disposable);
    }

    final void clearAll(LookHandler.ClearCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d(TAG, "[clearAll] start");

        // doOnTerminate fires after both success and error, so onCleared is always called on the
        // main thread, and a failure is only logged.
        Disposable disposable = clearAllCompletable()
                .observeOn(AndroidSchedulers.mainThread()) //
                .doOnTerminate(callback::onCleared)
                .subscribe(() -> Log.d(TAG, "[clearAll] ended."), e -> Log.d(TAG, "[clearAll] failed.", e));

        disposables.add(disposable);
    }

    final void getList(LookHandler.GetListCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d(TAG, "[getList] start");

        // The request is refused while a sync is pending. The failure is posted, so onFailure runs
        // after getList has returned.
        if (pendingSync.get() != null)
        {
            PfCommons.post(() -> {
                Log.e(TAG, "[getList] failed. Data is synchronizing.");
                callback.onFailure(new IllegalStateException("Data is synchronizing."));
            });
            return;
        }

        Disposable disposable = Single //
                .fromCallable(() -> {
                    String json = JewelryLookHandlerPreferences.getJewelryLookList();
                    List<JewelryLookResponse.JewelryLookItem> items = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(json, new TypeToken<List<JewelryLookResponse.JewelryLookItem>>()
                    {
                    }.getType());
                    // Null means no stored list could be parsed. In that case the jewelry looks
                    // already in the database are listed instead.
                    if (items != null)
                    {
                        // The stored order is kept through the later map and toList steps, so
                        // results follow the list order.
                        return FluentIterable.from(items).transform(item -> Objects.requireNonNull(item).guid).toList();
                    }
                    else
                    {
                        return LookDao.queryGuidsByType(YMKDatabase.getReadableDatabase(), LookType.LookCategory.JEWELRY.value, new String[0]);
                    }
                }) //
                .subscribeOn(Schedulers.io()) //
                .flattenAsObservable(lookGuids -> lookGuids) //
                .map(lookGuid -> {
                    LookMetadata lookMetadata = LookDao.query(YMKDatabase.getReadableDatabase(), lookGuid);
                    // A guid with no metadata is logged and then dropped by the filter below, so
                    // the result can be shorter than the guid list.
                    if (lookMetadata == null)
                    {
                        Log.e(TAG, "Can't find metadata of " + lookGuid);
                    }
                    return Optional.fromNullable(lookMetadata);
                }) //
                .filter(Optional::isPresent) //
                .map(Optional::get) //
                .map(metadata -> {
                    String lookGuid = metadata.getGuid();
                    // A valid look is cached in looks. Without one, LookInfo is built with a null
                    // look and is still returned.
                    Optional<YMKPrimitiveData.Look> optionalLook = ApplyEffectUtility.getValidLook(lookGuid);
                    if (optionalLook.isPresent())
                    {
                        looks.put(lookGuid, optionalLook.get());
                    }
                    return new LookInfo(looks, metadata, optionalLook.orNull(), imageSource);
                }) //
                .toList() //
                .observeOn(AndroidSchedulers.mainThread()) //
                .subscribe(result -> {
                    Log.d(TAG, "[getList] success, result.size=" + result.size());
                    callback.onSuccess(result);
                }, e -> {
                    Log.e(TAG, "[getList] failed", e);
                    callback.onFailure(e);
                });
        disposables.add(disposable);
    }

    final void removeLooks(List<String> lookGuids)
    {
        // There is no worker-thread check here, so the single commit at the end runs on the
        // caller's thread.
        SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit();
        for (String lookGuid : lookGuids)
        {
            CacheCleaner.deleteById(lookGuid, true);
            looks.remove(lookGuid);
            editor.remove(lookGuid);
        }
        editor.commit();
    }

    static final class Preferences
    {
        static
        {
            new BasicPreferences(DatabaseSharedPreferences.create("JewelryLookTreePreferences"));
        }
    }
}
