/*
 * Subclasses Gson's TypeToken so that NailLookResult stays readable at runtime for Gson
 * deserialization; the constructor only records the given builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResult;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class NailLookTypeToken extends TypeToken<NailLookResult> {
    private NetworkCacheRequests.NailLookBuilder target;

    NailLookTypeToken(NetworkCacheRequests.NailLookBuilder target) {
        super();
        this.target = target;
    }
}
