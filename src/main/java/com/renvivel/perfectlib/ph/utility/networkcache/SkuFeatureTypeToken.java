/*
 * Subclasses Gson's TypeToken so SkuFeatureResult is recoverable at runtime for Gson
 * deserialization; the constructor only keeps the given builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.sku.SkuFeatureResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class SkuFeatureTypeToken extends TypeToken<SkuFeatureResult> {
    private NetworkCacheRequests.SkuGuidsByTypeBuilder target;

    SkuFeatureTypeToken(NetworkCacheRequests.SkuGuidsByTypeBuilder target) {
        super();
        this.target = target;
    }
}
