/*
 * Lists the SKU feature types to sync, tells which beauty modes SKU sets cover, deletes a SKU's
 * downloaded folder and starts metadata queries. Each query method turns a SkuFetchOptions into
 * SkuQueryBase query options through its builder method, which sets the guid list, the makeup
 * version and the priority. It then adjusts flags where needed and returns the Single from
 * queryMetadata. querySkuMetadata and fetchSkuMetadata both use SkuQueryBase and differ only in
 * the three flags the fetch variant turns off; the shade-id variant runs the same options through
 * CachedSkuQuery.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.perfectlib.ph.database.ymk.sku.Sku;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;
import com.renvivel.perfectlib.ph.unit.sku.SkuSetUnit;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.model.BeautyMode;
import com.renvivel.perfectlib.ymk.model.SkuBeautyMode;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SKU feature types the SDK syncs, and the queries of their metadata.
 */
public final class SkuFeatureTypes
{
    /**
     * Where SKU metadata replies are checked.
     */
    static final Scheduler SCHEDULER = Schedulers.io();

    private SkuFeatureTypes()
    {
    }

    /**
     * Every SKU feature type but backgrounds, which come as store items.
     */
    public static List<String> getAllFeatureTypes()
    {
        // Built fresh on each call in enum declaration order, so callers may change the returned
        // list.
        final List<String> types = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values())
        {
            // Only UNDEFINED and BACKGROUND are skipped; every other feature type is added by its
            // toString value.
            if (type != SkuBeautyMode.FeatureType.UNDEFINED && type != SkuBeautyMode.FeatureType.BACKGROUND)
            {
                types.add(type.toString());
            }
        }
        return types;
    }

    public static boolean isSkuSetEnabled()
    {
        // Returns true unconditionally, so every check against it takes the SKU set path.
        return true;
    }

    /**
     * The beauty modes that SKU sets hold.
     */
    public static boolean isSupportedMode(BeautyMode mode)
    {
        // A mode qualifies if any one of the three SkuSetUnit checks accepts it, tested in this
        // order.
        return SkuSetUnit.isMakeupMode(mode) || SkuSetUnit.isLipstickMode(mode) || SkuSetUnit.isAccessoryType(mode);
    }

    /**
     * Deletes the SKU's downloaded files.
     */
    public static void deleteFiles(Sku sku)
    {
        // Removes, recursively, the folder named by the SKU guid under the ID system data path.
        FileUtils.deleteRecursive(new File(DownloadFolderHelper.getIdSystemDataPath(), sku.getSkuGuid()));
    }

    /**
     * The metadata of supported SKUs; a SKU not found or not supported fails the query.
     */
    public static Single<SkuResult<Collection<SkuMetadata>>> querySkuMetadata(Collection<String> guids, int makeupVersion, SkuFetchOptions options)
    {
        // Keeps the query builder's default flags, under which a SKU not found or not supported
        // fails the Single.
        return new SkuQueryBase(options.builder(guids, makeupVersion).build()).queryMetadata();
    }

    /**
     * As querySkuMetadata, for customer shade ids.
     */
    public static Single<SkuResult<Collection<SkuMetadata>>> querySkuMetadataByShadeIds(Collection<String> shadeIds, int makeupVersion, SkuFetchOptions options)
    {
        // Builds the same query options as querySkuMetadata but hands them to CachedSkuQuery,
        // passing the shade ids in the guid list slot.
        return new CachedSkuQuery(options.builder(shadeIds, makeupVersion).build()).queryMetadata();
    }

    /**
     * The metadata of every SKU asked for, whatever its status.
     */
    public static Single<SkuResult<Collection<SkuMetadata>>> fetchSkuMetadata(Collection<String> guids, int makeupVersion, SkuFetchOptions options)
    {
        // Turning off both throw flags and the supported-only filter makes the query report every
        // requested SKU instead of failing or dropping some.
        return new SkuQueryBase(options.builder(guids, makeupVersion)
                .setThrowOnNotFound(false)
                .setThrowOnNotSupported(false)
                .setReturnSupportedOnly(false)
                .build()).queryMetadata();
    }

    /**
     * Immutable once built; the query methods read it only through builder, which forwards the
     * priority.
     */
    public static final class SkuFetchOptions
    {
        final NetworkTaskManager.TaskPriority priority;
        final boolean useCache;
        final boolean forceRefresh;
        final boolean includeComponents;

        private SkuFetchOptions(SkuFetchOptionsBuilder builder)
        {
            priority = builder.priority;
            useCache = builder.useCache;
            forceRefresh = builder.forceRefresh;
            includeComponents = builder.includeComponents;
        }

        /**
         * Package-private bridge used by the query methods. It seeds a new SkuQueryOptionsBuilder
         * with the ids, the makeup version and this priority, and the caller may set further flags
         * before build.
         */
        SkuQueryBase.SkuQueryOptions.SkuQueryOptionsBuilder builder(Collection<String> guids, int makeupVersion)
        {
            return new SkuQueryBase.SkuQueryOptions.SkuQueryOptionsBuilder().setGuidList(guids, makeupVersion).setPriority(priority);
        }

        public static final class SkuFetchOptionsBuilder
        {
            /**
             * Defaults to NORMAL priority; the three boolean options default to false.
             */
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            private boolean useCache;
            private boolean forceRefresh;
            private boolean includeComponents;

            public SkuFetchOptionsBuilder setTaskPriority(NetworkTaskManager.TaskPriority priority)
            {
                this.priority = priority;
                return this;
            }

            public SkuFetchOptionsBuilder useCache(boolean useCache)
            {
                this.useCache = useCache;
                return this;
            }

            public SkuFetchOptionsBuilder forceRefresh(boolean forceRefresh)
            {
                this.forceRefresh = forceRefresh;
                return this;
            }

            public SkuFetchOptionsBuilder includeComponents(boolean includeComponents)
            {
                this.includeComponents = includeComponents;
                return this;
            }

            /**
             * Copies the builder's current values, so later setter calls on the same builder do
             * not change options already built.
             */
            public SkuFetchOptions build()
            {
                return new SkuFetchOptions(this);
            }
        }
    }
}
