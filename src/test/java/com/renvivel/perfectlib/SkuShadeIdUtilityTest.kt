/*
 * Checks how SkuShadeIdUtility.addSkuMapping records shade ids for a SKU's items, and how
 * getShadeIdBySkuItemGuid reads them back from a fresh database on the worker thread.
 */
package com.renvivel.perfectlib

import com.renvivel.perfectlib.database.freshDatabase
import com.renvivel.perfectlib.database.onWorker
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkuShadeIdUtilityTest {
    @Test
    fun itemsWithoutShadeTakeTheGivenShadeId() {
        freshDatabase()
        val sku = SkuMetadata.fromJson("""{"skuGUID":"sku-lip-red","type":"lipstick","productId":"prod-lip-1",
            "items":[{"itemGUID":"item-1","shadeId":"shade-101"},{"itemGUID":"item-2"}]}""")
        onWorker { SkuShadeIdUtility.addSkuMapping("shade-given", sku) }
        assertEquals("shade-101", onWorker { SkuShadeIdUtility.getShadeIdBySkuItemGuid("item-1") })
        assertEquals("shade-given", onWorker { SkuShadeIdUtility.getShadeIdBySkuItemGuid("item-2") })
        // item-1 keeps its own shadeId, item-2, which has none, takes the given one, and an item
        // that was never mapped reads as N/A.
        assertEquals("N/A", onWorker { SkuShadeIdUtility.getShadeIdBySkuItemGuid("item-3") })
    }
}
