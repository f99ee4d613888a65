/*
 * Runs the inherited queryMetadata pipeline but fetches each batch of guids through
 * NetworkCacheRequests.SkuByCustShadeIdsBuilder instead of the guid request.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuMetadataParser;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.List;

final class CachedSkuQuery extends SkuQueryBase
{
    CachedSkuQuery(SkuQueryOptions options)
    {
        super(options);
    }

    @Override
    public final Single<SkuMetadataParser> fetchSkuMetadata(List<String> guids)
    {
        // Called once per batch by queryMetadata; only the priority is passed on here, not
        // options.partitionSize.
        return new NetworkCacheRequests.SkuByCustShadeIdsBuilder(guids)
        .setPriority(options.priority)
        .build();
    }
}
