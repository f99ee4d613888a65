/*
 * Provides cache handlers that report a hit as an immediate future and a miss as a failed future
 * carrying MissingResourceException, and that take fresh results through updateCache.
 * LookCacheHandler serves the whole look list from LookCacheProvider's stored JSON.
 * MakeupMetadataCacheHandler serves metadata for a set of guids from the local database, reading
 * look rows or makeup-item rows depending on isLook. It also stores the language the rows were
 * written in, and clears makeup-item rows when the current language differs.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.CacheStrategies;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.ymk.makeup.LookMetadata;
import com.renvivel.perfectlib.ph.database.ymk.makeupitem.MakeupItemDao;
import com.renvivel.perfectlib.ph.kernelctrl.networkmanager.task.MakeupItemListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookListResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.Value;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;

public final class NetworkCacheHandlers {
    
    static final class LookCacheHandler implements CacheStrategies.CacheHandler {

        private final LookCache.LookCacheProvider provider = LookCache.LookCacheProvider.instance;

        LookCacheHandler() {
        }

        @Override
        public final ListenableFuture<LookListResponse> getFromCache() {
            // Any throwable from load, such as a Gson parse error, is returned as a failed future
            // instead of being thrown to the caller.
            try {
                final LookListResponse output = provider.load();
                if (output != null) {
                    Log.d("DataHandlers1", "[" + this.getClass().getName() + "]getFromCache:" + output);
                    return Futures.immediateFuture(output);
                } else {
                    // A null result means nothing usable is stored.
                    return Futures.immediateFailedFuture(new MissingResourceException(null, null, null));
                }
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        @Override
        public final Object updateCache(Object o) {
            // Returns the same object the provider stored, which lets the caller pass it on.
            return store((LookListResponse) o);
        }

        public final LookListResponse store(LookListResponse output) {
            Log.d("DataHandlers1", "[" + this.getClass().getName() + "]updateCache:" + output);
            return provider.store(output);
        }
    }

    public static final class MakeupMetadataCacheHandler implements CacheStrategies.CacheHandler {
        private final Collection<String> keys;
        private final boolean isLook;
        /**
         * Static, so all handler instances share this store and its language marker.
         */
        private static final BasicPreferences preferences;

        static {
            preferences = new BasicPreferences("MAKEUPCAMSDK_ANDROID_SETTING");
        }

        /**
         * keys must not be null. An empty collection gives a hit with an empty list whenever the
         * network is connected, because 0 rows equals 0 keys.
         */
        MakeupMetadataCacheHandler(Collection<String> itemGuid, boolean isLook) {
            this.keys = Objects.requireNonNull(itemGuid);
            this.isLook = isLook;
        }

        @Override
        public final ListenableFuture<List<LookMetadata>> getFromCache() {

            // Language changed check.
            final String cache_language = preferences.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            // A missing marker (empty default) also counts as a change. Only makeup-item rows are
            // deleted; look rows are kept. The marker is rewritten only in updateCache, so rows
            // keep being cleared until new data is stored.
            if (!cache_language.equals(Value.getLanguage())) {
                MakeupItemDao.deleteAll(YMKDatabase.getWritableDatabase());
            }

            // When not connected, the method skips the database and returns the failure below.
            if (NetworkManager.isConnected()) {
                List<LookMetadata> cache = new ArrayList<>();

                for (final String key : keys) {

                    LookMetadata look;
                    if (isLook) {
                        look = com.renvivel.perfectlib.ph.database.ymk.look.LookDao.queryMetadata(YMKDatabase.getReadableDatabase(), key);
                    } else {
                        look = MakeupItemDao.query(YMKDatabase.getReadableDatabase(), key);
                    }
                    if (look != null) {
                        cache.add(look);
                    }
                }
                // Only a complete cache hit is served from the database.
                if (cache.size() == keys.size()) {
                    return Futures.immediateFuture(cache);
                }
            }
            // Reached when offline or when the hit is only partial.
            return Futures.immediateFailedFuture(new MissingResourceException(null, null, null));
        }

        @Override
        public final String toString() {
            return "[GetMKItemMetadataHandler, key:" + keys + "]";
        }

        @Override
        public final Object updateCache(Object o) {
            final MakeupItemListResponse metadataResponse = (MakeupItemListResponse) o;
            // A null response throws here, so nothing is written and the language marker stays
            // unchanged.
            if (metadataResponse == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }

            final List<LookMetadata> metadata = metadataResponse.getItems();
            // A null or empty list also throws before any write.
            if (MoreCollections.isEmpty(metadata)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            for (final LookMetadata m : metadata) {
                // Only entries with status code 0 are written; the others are logged and skipped.
                // The returned list still contains the skipped entries.
                if (m != null && m.getStatusCode() == 0) {
                    if (isLook) {
                        // Looks update an existing row by guid with the raw data as a string.
                        // Items are inserted or replaced under getKey().
                        com.renvivel.perfectlib.ph.database.ymk.look.LookDao.updateMetadata(YMKDatabase.getWritableDatabase(), m.getGuid(), m.getRawData().toString());
                    } else {
                        MakeupItemDao.insertOrReplace(YMKDatabase.getWritableDatabase(), m.getKey(), m);
                    }
                } else {
                    final String errorMsg = (m == null ? "Invalid MakeupItemMetadata. metadata=null" : "Invalid MakeupItemMetadata. Guid=" + m.getGuid() + ", StatusCode=" + m.getStatusCode());
                    Log.e("DataHandlers1", errorMsg);
                }
            }
            // Written after the loop even when some entries were skipped, so the next getFromCache
            // keeps the rows unless the language changes.
            preferences.putString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLanguage());

            return metadata;

        }
    }

}
