/*
 * A Gson-filled reply listing products, each with its guid and last change time. Fields are read
 * through getters, and absent keys keep an empty list, an empty guid or 0.
 */
package com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku;

import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * The products with masks of one product type, each with its last change.
 */
public final class ProductListResponse extends GsonBaseResponse
{
    private final List<ProductMaskSource> products = Collections.emptyList();

    public final List<ProductMaskSource> getProducts()
    {
        return products;
    }

    public static final class ProductMaskSource
    {
        private final String productGUID;
        private final long lastModified;

        ProductMaskSource()
        {
            productGUID = "";
            lastModified = 0;
        }

        /**
         * Returns the same productGUID field as getProductGuid, so callers may use either name.
         */
        public final String getGuid()
        {
            return productGUID;
        }

        public final String getProductGuid()
        {
            return productGUID;
        }

        public final long getLastModified()
        {
            return lastModified;
        }
    }
}
