/*
 * Subclasses Gson's TypeToken so the SkuSetResponse type argument is kept at runtime for Gson; the
 * constructor only stores the passed builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class ResponseDataTypeToken extends TypeToken<SkuSetResponse> {
    private NetworkCacheRequests.SkuSetByGuidsBuilder target;

    ResponseDataTypeToken(NetworkCacheRequests.SkuSetByGuidsBuilder target) {
        super();
        this.target = target;
    }
}
