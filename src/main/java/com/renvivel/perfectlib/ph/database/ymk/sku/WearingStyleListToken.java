/*
 * Supplies Gson with the generic type List<WearingStyle> as a named subclass for
 * EarringsData.parseWearingStyles. The EarringsData passed in is only stored.
 */
package com.renvivel.perfectlib.ph.database.ymk.sku;

import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Type token for a list of wearing styles.
 */
class WearingStyleListToken extends TypeToken<List<SkuMetadata.Item.ItemInfo.WearingStyle>> {

    private SkuItem.SkuExtraData.EarringsData earringsData;

    WearingStyleListToken(SkuItem.SkuExtraData.EarringsData earringsData) {
        this.earringsData = earringsData;
    }
}
