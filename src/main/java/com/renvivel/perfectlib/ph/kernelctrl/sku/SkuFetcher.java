/*
 * Offers one entry point, fetchSkus, that forwards to SkuFeatureTypes.fetchSkuMetadata. That call
 * turns off the not-found and not-supported throws and the supported-only filter. Its own
 * SkuFetchOptions, made through a builder with NORMAL priority and all fetch flags on by default,
 * supplies the task priority for the new SkuFeatureTypes options.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.Collection;

/**
 * Fetches the metadata of SKUs, whatever their status.
 */
public final class SkuFetcher
{
    private SkuFetcher()
    {
    }

    /**
     * Builds a fresh SkuFeatureTypes options object carrying only this call's priority, then
     * delegates; the returned Single is the one from fetchSkuMetadata.
     */
    public static Single<SkuResult<Collection<SkuMetadata>>> fetchSkus(Collection<String> guids, int makeupVersion, SkuFetchOptions options)
    {
        return SkuFeatureTypes.fetchSkuMetadata(guids, makeupVersion,
                new SkuFeatureTypes.SkuFetchOptions.SkuFetchOptionsBuilder().setTaskPriority(options.priority).build());
    }

    /**
     * Immutable once built; fields are package-private and read directly by fetchSkus in this
     * package.
     */
    public static final class SkuFetchOptions
    {
        final NetworkTaskManager.TaskPriority priority;
        final boolean fetchItems;
        final boolean fetchInfo;
        final boolean fetchExtraInfo;

        private SkuFetchOptions(SkuFetchOptionsBuilder builder)
        {
            priority = builder.priority;
            fetchItems = builder.fetchItems;
            fetchInfo = builder.fetchInfo;
            fetchExtraInfo = builder.fetchExtraInfo;
        }

        public static final class SkuFetchOptionsBuilder
        {
            /**
             * A builder that receives no setter calls yields NORMAL priority with fetchItems,
             * fetchInfo and fetchExtraInfo all true.
             */
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            private boolean fetchItems = true;
            private boolean fetchInfo = true;
            private boolean fetchExtraInfo = true;

            public SkuFetchOptionsBuilder setPriority(NetworkTaskManager.TaskPriority priority)
            {
                this.priority = priority;
                return this;
            }

            public SkuFetchOptionsBuilder setFetchItems(boolean fetchItems)
            {
                this.fetchItems = fetchItems;
                return this;
            }

            public SkuFetchOptionsBuilder setFetchInfo(boolean fetchInfo)
            {
                this.fetchInfo = fetchInfo;
                return this;
            }

            public SkuFetchOptionsBuilder setFetchExtraInfo(boolean fetchExtraInfo)
            {
                this.fetchExtraInfo = fetchExtraInfo;
                return this;
            }

            /**
             * Snapshots the builder's current values into a new immutable options object.
             */
            public SkuFetchOptions build()
            {
                return new SkuFetchOptions(this);
            }
        }
    }
}
