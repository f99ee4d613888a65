/*
 * A Gson-filled reply that maps each SKU to a product id and each of the SKU's items to a shade
 * id. Lists the reply omits stay empty, and strings it omits stay "".
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sdk;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The product mapping of one feature type: each SKU's product id and its items' shade ids.
 */
public final class MappingTable extends GsonBaseResponse
{
    private final List<SkuMapping> mappings = Collections.emptyList();

    public final List<SkuMapping> getMappings()
    {
        return mappings;
    }

    public static final class SkuMapping
    {
        public final String skuGUID;
        public final String productId;
        /**
         * Per SKU, pairs each item guid with its shadetId; a SKU without an items key keeps the
         * immutable empty list.
         */
        public final List<ItemMapping> items = Collections.emptyList();

        SkuMapping()
        {
            skuGUID = "";
            productId = "";
        }
    }

    public static final class ItemMapping
    {
        public final String skuItemGUID;
        public final String shadetId;

        ItemMapping()
        {
            skuItemGUID = "";
            shadetId = "";
        }
    }
}
