/*
 * Stores one LookListResponse as JSON in a preferences store under a single fixed key.
 * LookCacheProvider offers typed load and store methods, plus the untyped get, update,
 * updateFromNetwork and evictAll of its two provider interfaces, and every path goes through save
 * or load. A shared instance is exposed, and each new provider opens the same named store.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.common.cache.CacheProviders;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookListResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

public final class LookCache {

    public static final class LookCacheProvider implements CacheProviders.CacheProvider,
            com.renvivel.perfectlib.ymk.utility.networkcache.CacheProviders.Helper {

        private final BasicPreferences preferences;
        public static final LookCacheProvider instance = new LookCacheProvider();

        private final String cacheKey = "cacheKey";

        public LookCacheProvider() {
            preferences = new BasicPreferences(DatabaseSharedPreferences.create("com.cyberlink.youcammakeup.utility.networkcache.GetLookListCacheProvider"));
        }

        private void save(LookListResponse output) {
            // Overwrites whatever was stored before, so the cache holds only the latest response.
            preferences.putString(cacheKey, GsonBaseResponse.GSON.toJson(output));
        }

        public final LookListResponse load() {
            // With nothing stored, the empty-string default reaches Gson, which returns null for
            // empty input. Callers such as LookCacheHandler treat that null as a miss. Malformed
            // JSON makes Gson throw instead.
            return GsonBaseResponse.GSON.fromJson(preferences.getString(cacheKey, ""), LookListResponse.class);
        }

        public final LookListResponse store(LookListResponse output) {
            save(output);
            return output;
        }

        @Override
        public final void evictAll() {
            // After removal, load sees the empty default again and returns null.
            preferences.remove(cacheKey);
        }

        @Override
        public final Object get() {
            return load();
        }

        @Override
        public final void update(Object o) {
            // Casts the argument, so passing any other type throws ClassCastException.
            save((LookListResponse) o);
        }

        @Override
        public final Object updateFromNetwork(Object o) {
            LookListResponse output = (LookListResponse) o;
            save(output);
            return output;
        }
    }
}
