/*
 * Subclasses Gson's TypeToken so ProductListResponse stays visible at runtime for Gson
 * deserialization; the constructor only stores the given builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.ProductListResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkuItemTypeToken extends TypeToken<ProductListResponse> {
    private NetworkCacheRequests.ProductMaskListBuilder target;

    SkuItemTypeToken(NetworkCacheRequests.ProductMaskListBuilder target) {
        super();
        this.target = target;
    }
}
