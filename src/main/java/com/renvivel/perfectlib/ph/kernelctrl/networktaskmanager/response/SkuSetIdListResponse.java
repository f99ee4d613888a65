/*
 * A Gson-filled reply with one entry per SKU set, each entry carrying only its id. A missing list
 * leaves an empty list, and a missing id leaves an empty string.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The list of SKU sets: each set's id.
 */
public final class SkuSetIdListResponse extends GsonBaseResponse
{
    private final List<SkuSetIdEntry> items = Collections.emptyList();

    public final List<SkuSetIdEntry> getSkuSetIdEntries()
    {
        return items;
    }

    public static final class SkuSetIdEntry
    {
        public final String skuSetId;

        SkuSetIdEntry()
        {
            skuSetId = "";
        }
    }
}
