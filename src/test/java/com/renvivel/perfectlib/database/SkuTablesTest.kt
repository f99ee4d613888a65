package com.renvivel.perfectlib.database

import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSet
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetDao
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItem
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItemDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkuTablesTest {
    @Before
    fun setUp() = freshDatabase()

    @Test
    fun skuSetRowsRoundTrip() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        SkuSetDao.insertOrReplace(db, SkuSet.SkuSetBuilder("set1").setType("lipstick").setLastModified(5)
            .setMetadataJson("""{"name":"Reds"}""").build())
        for (item in listOf("item1", "item2")) {
            SkuSetItemDao.insert(db, SkuSetItem.SkuSetItemBuilder("set1").setSkuGuid("sku1").setItemGuid(item).setMetadata("{}").build())
        }

        assertEquals("Reds", SkuSetDao.getSkuSet(db, "set1").get().metadata.name)
        assertEquals(listOf("set1"), SkuSetDao.getSkuSetIdsByType(db, "lipstick"))
        assertEquals(listOf("item1", "item2"), SkuSetItemDao.getSkuSetItems(db, "set1").map { it.itemGuid })

        SkuSetDao.delete(db, "set1")
        SkuSetItemDao.delete(db, "set1")
        assertFalse(SkuSetDao.getSkuSet(db, "set1").isPresent)
        assertEquals(0, SkuSetItemDao.getSkuSetItems(db, "set1").size)
    }
}
