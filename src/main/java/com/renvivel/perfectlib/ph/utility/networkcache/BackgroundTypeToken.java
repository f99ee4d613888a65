/*
 * Subclasses Gson's TypeToken with BackgroundMetadataResponse as the type argument, so Gson can
 * recover that type at runtime; the constructor only keeps the given builder.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.background.BackgroundMetadataResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class BackgroundTypeToken extends TypeToken<BackgroundMetadataResponse> {
    private NetworkCacheRequests.TemplateGuidBuilder target;

    BackgroundTypeToken(NetworkCacheRequests.TemplateGuidBuilder target) {
        super();
        this.target = target;
    }
}
