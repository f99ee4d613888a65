package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;

import java.util.Collection;

/**
 * Reads SKU query results.
 */
public final class SkuResponses
{
    private SkuResponses()
    {
    }

    /**
     * The SKUs of a successful query; a failed one throws its error.
     */
    public static Collection<SkuMetadata> toMetadataList(SkuResult<Collection<SkuMetadata>> result)
    {
        return result.getValue();
    }
}
