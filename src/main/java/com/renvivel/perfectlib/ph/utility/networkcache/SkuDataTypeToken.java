/*
 * Subclasses Gson's TypeToken so the NetworkSkuResponse type argument survives to runtime for
 * Gson; the constructor only stores the passed-in builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.NetworkSkuResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkuDataTypeToken extends TypeToken<NetworkSkuResponse> {
    private NetworkCacheRequests.ProductMaskByGuidsBuilder target;

    SkuDataTypeToken(NetworkCacheRequests.ProductMaskByGuidsBuilder target) {
        super();
        this.target = target;
    }
}
