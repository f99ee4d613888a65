/*
 * Keeps the nail-category looks in step with the server and hands them to callers. syncServer
 * sends the stored message digest with a NetworkCacheRequests call. A not-modified reply leaves
 * local data alone. Any other reply queries metadata for the listed guids, records lastModified
 * for guids not seen before, and saves the look tree and entry list. getList rebuilds LookInfo
 * objects from the saved list, or from the database when that list parses to null, and caches
 * valid looks in the concurrent map. Background work runs on the io scheduler, results arrive on
 * the main thread, and every subscription goes into one composite that release() disposes.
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
import com.renvivel.perfectlib.hc.preferences.NailLookHandlerPreferences;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.look.LookType;
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResult;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

final class NailLookHandler {

    /**
     * Holds every subscription started here plus a hook that cancels the running sync, so
     * disposing it in release stops all pending work and callbacks; under RxJava rules a disposed
     * composite also disposes anything added to it afterwards.
     */
    final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Maps each guid to its valid look. getList fills it from an io thread, deleteLooks removes
     * from it, and release and clearAllCompletable empty it, hence the concurrent map.
     */
    final Map<String, YMKPrimitiveData.Look> looks = new ConcurrentHashMap<>();
    /**
     * The sync in progress, or null when none runs. getList uses a non-null value to refuse work
     * while data is synchronizing.
     */
    private final AtomicReference<Cancelable> syncCancelable = new AtomicReference<>(null);

    /**
     * Passed unchanged to every LookInfo that getList builds.
     */
    private Configuration.ImageSource imageSource;

    NailLookHandler(Configuration.ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * The lastModified value is stored under the look's guid, and commit() writes synchronously,
     * which is why a worker thread is required.
     */
    static void saveLastModified(LookMetadata lookMetadata) {
        Threads.assertWorkerThread();
        NailLookHandlerPreferences.LOOK.edit().putLong(lookMetadata.getGuid(), lookMetadata.getLastModified()).commit();
    }

    static void removeLastModified(String id) {
        Threads.assertWorkerThread();
        NailLookHandlerPreferences.LOOK.edit().remove(id).commit();
    }

    /**
     * Returns Long.MIN_VALUE when nothing is stored for the guid, which is lower than any stored
     * timestamp.
     */
    static long getLastModified(LookMetadata lookMetadata) {
        Threads.assertWorkerThread();
        return NailLookHandlerPreferences.LOOK.getLong(lookMetadata.getGuid(), Long.MIN_VALUE);
    }

    /**
     * Deletes nail looks that the database still holds but the last saved server list no longer
     * names. For example, with A and B saved and A, B and C in the database, only C loses its
     * cache, its database row and its preference key. If the saved list parses to null, nothing is
     * deleted.
     */
    static void deleteLooksByServerResponse() {
        Log.d("NailLookHandler", "[deleteLooksByServerResponse] start");
        final List<NailLookResult.LookEntry> looks = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(NailLookHandlerPreferences.getNailLookList(), new LookEntryListType().getType());
        if (looks != null) {
            final List<String> guidsInResponse = FluentIterable
                    .from(looks)
                    .transform(entry -> Objects.requireNonNull(entry).guid)
                    .toList();
            final List<String> guidsForRemove = FluentIterable
                    .from(LookDao.queryGuidsByType(YMKDatabase.getReadableDatabase(), LookType.LookCategory.NAIL.value, new String[0]))
                    .filter(guid -> !guidsInResponse.contains(guid))
                    .toList();

            // Row deletions run in a single transaction on the writable database, and all
            // preference removals go into one editor.
            final SQLiteDatabase ymkDB = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();
            DBUtility.runInTransaction(ymkDB, () -> {
                SharedPreferences.Editor prefEditor = NailLookHandlerPreferences.LOOK.edit();
                for (final String guid : guidsForRemove) {
                    CacheCleaner.deleteById(guid, true);
                    LookDao.delete(ymkDB, guid);

                    // Remove from preference
                    prefEditor.remove(guid);
                }
                // Committed only after the loop, so the removal of every key is written in one
                // step.
                prefEditor.commit();
            });
        }
        Log.d("NailLookHandler", "[deleteLooksByServerResponse] end");
    }

    private void clearLooks() {
        looks.clear();
    }

    /**
     * Deletes cached NAIL_LOOK data and swallows any error from that step, so preferences and the
     * in-memory map are still cleared. Because it is static, it reaches the live handler through
     * LookHandler.getInstance(); when that returns null, only stored data is cleared.
     */
    static Completable clearAllCompletable() {
        return CacheCleaner
                .deleteByType(IdUsageDao.Type.NAIL_LOOK)
                .onErrorResumeNext(e -> Completable.complete())
                .andThen(Completable.fromRunnable(() -> {
                    NailLookHandlerPreferences.clearAll();

                    final LookHandler lookHandler = LookHandler.getInstance();
                    if (lookHandler != null) {
                        lookHandler.nailHandler.clearLooks();
                    }
                }));
    }

    /**
     * Starts a background sync and returns its cancelable. On a main-thread callback it reports
     * onSuccess for both changed and not-modified replies.
     */
    final Cancelable syncServer(LookHandler.SyncServerCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[syncServer] start");

        // The new cancelable is registered in disposables so that release cancels it too.
        final DownloadTaskCancelable syncCancelable = new DownloadTaskCancelable("syncServer");
        Log.d("NailLookHandler", "[cancelOnReleased] add cancelable \"" + syncCancelable + "\" to taskDisposables");
        disposables.add(Disposables.fromRunnable(syncCancelable::cancel));
        // Swaps in the new sync and cancels any earlier one, so at most one sync is marked as
        // running.
        final Cancelable oldTaskCancelable = this.syncCancelable.getAndSet(syncCancelable);
        if (oldTaskCancelable != null) {
            oldTaskCancelable.cancel();
        }

        // Whether the chain succeeds, fails or is disposed, the marker is reset with
        // compareAndSet, so an older sync that finishes late cannot clear the marker of a newer
        // one.
        Disposable disposable = Completable
                .defer(() -> {
                    // Checked before each stage so that a canceled sync stops before it touches
                    // storage or the network.
                    syncCancelable.throwIfCanceled();
                    // A changed language wipes all local nail data first. The new language setting
                    // is recorded only after that step completes, so the next run sees no change.
                    if (SettingHelper.isNailLookLanguageChanged()) {
                        return clearAllCompletable();
                    }
                    return Completable.complete();
                })
                .subscribeOn(Schedulers.io())
                .doOnComplete(SettingHelper::syncNailLookLanguageSetting)
                .andThen(Single
                        .defer(() -> {
                            syncCancelable.throwIfCanceled();
                            // Sending the previous digest lets the server reply 304 when nothing
                            // has changed.
                            final String preMessageDigest = NailLookHandlerPreferences.getMessageDigest();
                            return new NetworkCacheRequests.NailLookBuilder(preMessageDigest).build();
                        })
                        .flatMap((lastResponse) -> {
                            // A 304 reply yields an empty list and writes nothing, so the local
                            // looks, preferences and tree stay as they are.
                            if (lastResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                return Single.just(Collections.emptyList());
                            } else {
                                // For any other status the result must be non-null. Metadata is
                                // queried for the guids of the returned entries, and once that
                                // succeeds the look tree is saved together with the entries
                                // serialized to JSON.
                                return Single
                                        .just(Objects.requireNonNull(lastResponse.getResult()).getLooks())
                                        .flatMap(looksInfo ->
                                                LookHandler.queryLookMetadata(Lists.transform(looksInfo, info -> Objects.requireNonNull(info).guid))
                                                        .map(looks -> {
                                                            // One editor collects the lastModified values of
                                                            // every guid not seen before and commits them
                                                            // together after the loop.
                                                            SharedPreferences.Editor prefEditor = NailLookHandlerPreferences.LOOK.edit();
                                                            for (final NailLookResult.LookEntry looksInfoItem : looksInfo) {
                                                                // A stored value is the downloaded look's; it stays, so a newer
                                                                // look on the server is still found outdated.
                                                                if (!NailLookHandlerPreferences.LOOK.contains(looksInfoItem.guid)) {
                                                                    prefEditor.putLong(looksInfoItem.guid, looksInfoItem.lastModified);
                                                                }
                                                            }
                                                            prefEditor.commit();
                                                            return looks;
                                                        })
                                        )
                                        .doOnSuccess(looks -> {
                                            // success and not not-modified
                                            NailLookHandlerPreferences.saveLookTree(lastResponse.getResult().getLookTree(), GsonHelper.GSON_NO_EMPTY_STRING.toJson(lastResponse.getResult().getLooks()));
                                        });
                            }
                        })
                )
                .doOnSuccess(looks -> this.syncCancelable.compareAndSet(syncCancelable, null))
                .doOnError(e -> this.syncCancelable.compareAndSet(syncCancelable, null))
                .doOnDispose(() -> this.syncCancelable.compareAndSet(syncCancelable, null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        looks -> {
                            // The success callback does not report how many looks changed; callers
                            // fetch them with getList.
                            Log.d("NailLookHandler", "[syncServer] success");
                            callback.onSuccess();
                        },
                        error -> {
                            // A SkipCallbackException counts as a cancel: it is logged and the
                            // callback is not called. Every other error goes to onFailure after
                            // wrapping by InternalErrorRetriever.
                            if (error instanceof SkipCallbackException) {
                                Log.d("NailLookHandler", "[syncServer] canceled.", error);
                            } else {
                                Log.e("NailLookHandler", "[syncServer] failed", error);
                                callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(error));
                            }
                        }
                );
        // Added so that release disposes the subscription as well as canceling through the
        // returned cancelable.
        disposables.add(disposable);
        return syncCancelable;
    }

    /**
     * Resets this handler to an initial state.
     */
    final void release() {
        Log.d("NailLookHandler", "[release] start");
        // Disposing cancels the running sync through its registered hook and drops any pending
        // callbacks. The map is cleared afterwards.
        disposables.dispose();
        clearLooks();
        Log.d("NailLookHandler", "[release] end");
    }

    /**
     * Answers true at once when the language has changed, without any network call. Otherwise it
     * sends the stored digest and answers false only for a 304 reply. It saves nothing and does
     * not touch the sync marker.
     */
    final void checkNeedToUpdate(LookHandler.CheckNeedToUpdateCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[checkNeedToUpdate] start");

        final Disposable disposable = Single
                .defer(() -> {
                    if (SettingHelper.isNailLookLanguageChanged()) {
                        return Single.just(true);
                    }
                    final String preMessageDigest = NailLookHandlerPreferences.getMessageDigest();
                    return new NetworkCacheRequests.NailLookBuilder(preMessageDigest).build()
                            .flatMap((lastResponse) -> {
                                if (lastResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                    // local is newest
                                    return Single.just(false);
                                } else {
                                    return Single.just(true);
                                }
                            });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        needToUpdate -> {
                            Log.d("NailLookHandler", "[checkNeedToUpdate] success. needToUpdate=" + needToUpdate);
                            callback.onSuccess(needToUpdate);
                        },
                        error -> {
                            Log.e("NailLookHandler", "[checkNeedToUpdate] query failed", error);
                            callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(error));
                        });
        disposables.add(disposable);
    }

    /**
     * doOnTerminate calls onCleared on the main thread after both success and failure, so the
     * callback cannot tell the two apart; a failure is only logged.
     */
    final void clearAll(LookHandler.ClearCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[clearAll] start");

        final Disposable disposable = clearAllCompletable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(callback::onCleared)
                .subscribe(() -> Log.d("NailLookHandler", "[clearAll] ended."),
                        e -> Log.d("NailLookHandler", "[clearAll] failed.", e));
        disposables.add(disposable);
    }

    /**
     * Gets the list of looks.
     *
     * @param callback The callback.
     */
    final void getList(LookHandler.GetListCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[getList] start");

        // While a sync runs the request is refused. The failure is delivered through
        // PfCommons.post rather than inline, and no background work starts.
        if (syncCancelable.get() != null) {
            PfCommons.post(() -> {
                Log.e("NailLookHandler", "[getList] failed. Data is synchronizing.");
                callback.onFailure(new IllegalStateException("Data is synchronizing."));
            });
            return;
        }

        final Disposable disposable = Single
                .fromCallable(() -> {
                    // The saved server list sets the guids and their order. When it parses to
                    // null, the nail guids stored in the database are used instead.
                    List<NailLookResult.LookEntry> looksInfo = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(NailLookHandlerPreferences.getNailLookList(), new HandlerLookEntryListType(this).getType());
                    if (looksInfo != null) {
                        return FluentIterable
                                .from(looksInfo)
                                .transform(entry -> Objects.requireNonNull(entry).guid)
                                .toList();
                    } else {
                        return LookDao.queryGuidsByType(YMKDatabase.getReadableDatabase(), LookType.LookCategory.NAIL.value, new String[0]);
                    }
                })
                .subscribeOn(Schedulers.io())
                .flattenAsObservable(guids -> guids)
                .map(guid -> {
                    // Guids without metadata are logged and then dropped by the Optional filter,
                    // so three guids with one missing give two LookInfo entries.
                    LookMetadata lookMetadata = LookDao.query(YMKDatabase.getReadableDatabase(), guid);
                    if (lookMetadata == null) {
                        Log.e("NailLookHandler", "Can't find metadata of " + guid);
                    }
                    return Optional.fromNullable(lookMetadata);
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(lookMetadata -> {
                    final String guid = lookMetadata.getGuid();
                    // Only valid looks enter the cache, but a LookInfo is still built with a null
                    // look otherwise; each one receives the shared map.
                    Optional<YMKPrimitiveData.Look> look = ApplyEffectUtility.getValidLook(guid);
                    if (look.isPresent()) {
                        looks.put(guid, look.get());
                    }
                    return new LookInfo(looks, lookMetadata, look.orNull(), imageSource);
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            // toList collects every entry, so an error at any step fails the whole
                            // request instead of returning a partial list.
                            Log.d("NailLookHandler", "[getList] success, result.size=" + result.size());
                            callback.onSuccess(result);
                        },
                        error -> {
                            Log.e("NailLookHandler", "[getList] failed", error);
                            callback.onFailure(error);
                        });
        disposables.add(disposable);
    }

    /**
     * Runs on the caller's thread. It removes the cache, map entry and preference key for each
     * guid and commits once, but unlike deleteLooksByServerResponse it does not delete database
     * rows.
     */
    final void deleteLooks(List<String> guids) {
        SharedPreferences.Editor prefEditor = NailLookHandlerPreferences.LOOK.edit();
        for (final String guid : guids) {
            CacheCleaner.deleteById(guid, true);

            // Remove from map
            looks.remove(guid);

            // Remove from preference
            prefEditor.remove(guid);
        }
        prefEditor.commit();
    }

    static final class Preferences {

        // Opens the look tree preference store when the class is loaded.
        static {
            new BasicPreferences(DatabaseSharedPreferences.create("NailLookTreePreferences"));
        }
    }

    /**
     * An anonymous-style TypeToken subclass that records List<LookEntry> as the generic type Gson
     * needs to parse the saved list.
     */
    static class HandlerLookEntryListType extends TypeToken<List<NailLookResult.LookEntry>>
    {

        private NailLookHandler nailLookHandler;

        HandlerLookEntryListType(NailLookHandler nailLookHandler)
        {
            this.nailLookHandler = nailLookHandler;
        }
    }

    /**
     * Captures the same List<LookEntry> type for the static deletion path, which has no handler
     * instance to pass.
     */
    static class LookEntryListType extends TypeToken<List<NailLookResult.LookEntry>>
    {

        LookEntryListType()
        {
        }
    }
}
