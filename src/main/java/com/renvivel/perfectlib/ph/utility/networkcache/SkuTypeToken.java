/*
 * Subclasses Gson's TypeToken so the SkuResult type argument is kept at runtime for Gson; the
 * constructor only records the passed builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkuTypeToken extends TypeToken<SkuResult> {
    private NetworkCacheRequests.ProductGuidBySkuGuidBuilder target;

    SkuTypeToken(NetworkCacheRequests.ProductGuidBySkuGuidBuilder target) {
        super();
        this.target = target;
    }
}
