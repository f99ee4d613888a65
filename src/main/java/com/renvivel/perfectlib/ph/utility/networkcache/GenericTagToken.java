/*
 * Gson type token that names TagMetadataResponse as the parse target for GenericTagBuilder's
 * converter; TypeToken reads the type argument from this subclass's superclass.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.tagging.TagMetadataResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

class GenericTagToken extends TypeToken<TagMetadataResponse>
{
    private NetworkCacheRequests.GenericTagBuilder builder;

    GenericTagToken(NetworkCacheRequests.GenericTagBuilder builder)
    {
        this.builder = builder;
    }
}
