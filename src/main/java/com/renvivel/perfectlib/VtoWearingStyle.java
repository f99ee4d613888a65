/*
 * Presents a SKU wearing style as a try-on object, identified only by its guid.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;

public final class VtoWearingStyle extends VtoObject
{
	VtoWearingStyle(SkuMetadata.Item.ItemInfo.WearingStyle wearingStyle)
	{
		super(wearingStyle.guid, "", "");
	}
}
