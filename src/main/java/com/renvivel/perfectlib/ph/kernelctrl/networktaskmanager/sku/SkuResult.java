/*
 * A Gson-filled reply pairing each requested SKU guid with its product guid. Absent keys keep an
 * empty list or empty strings, and the fields are read through getters.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The product of each SKU asked for.
 */
public final class SkuResult extends GsonBaseResponse
{
    private final List<Entry> products = Collections.emptyList();

    public final List<Entry> getProducts()
    {
        return products;
    }

    public static final class Entry
    {
        private final String skuGUID;
        private final String productGUID;

        Entry()
        {
            skuGUID = "";
            productGUID = "";
        }

        public final String getSkuGuid()
        {
            return skuGUID;
        }

        public final String getProductGuid()
        {
            return productGUID;
        }
    }
}
