/*
 * Round-trips SKU, SKU-set and pattern-palette rows through their DAOs on an empty database. A SKU
 * built from server JSON is stored with one item row per item guid. It is removed in steps:
 * markAsDeleted hides it from get, removeMarkDeleted returns and drops it, and its items are
 * deleted separately by SKU guid. SKU sets and their items are deleted by separate calls. Pattern
 * palettes that are soft-deleted by item guid stay visible only to queries that ask for deleted
 * rows, until deleteByItemGuids removes them.
 */
package com.renvivel.perfectlib.database

import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItem
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuItemDao
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo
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
    fun skuFromServerResponseRoundTrip() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        val sku = SkuMetadata.fromJson("""{"skuGUID": "sku-lip-red", "type": "lipstick", "skuName": "Red lipstick",
            "vendor": "Demo", "lastModified": 1700000000000, "items": [{"itemGUID": "item-lip-red-1"}, {"itemGUID": "item-lip-red-2"}]}""")
        // The SKU row and its item rows are written separately, and the items are keyed by the
        // SKU's guid.
        SkuDao.insertOrReplace(db, sku.toSku())
        sku.items.forEach { SkuItemDao.insertOrReplace(db, SkuItem(sku.skuGUID, it)) }

        assertEquals("Red lipstick", SkuDao.get(db, "sku-lip-red").get().skuName)
        // The map pairs the SKU guid with the lastModified value from the JSON.
        assertEquals(mapOf("sku-lip-red" to 1700000000000L), SkuDao.getLastModifiedByType(db, "lipstick", false))
        assertEquals(listOf("item-lip-red-1", "item-lip-red-2"), SkuItemDao.getBySkuGuid(db, "sku-lip-red").map { it.itemGuid })

        // A retired SKU is marked first, then removed with its items.
        SkuDao.markAsDeleted(db, listOf("sku-lip-red"))
        SkuItemDao.markAsDeletedBySkuGuids(db, listOf("sku-lip-red"))
        // After marking, get no longer finds the SKU, but removeMarkDeleted still finds the row in
        // the next step.
        assertFalse(SkuDao.get(db, "sku-lip-red").isPresent)
        assertEquals(listOf("sku-lip-red"), SkuDao.removeMarkDeleted(db).map { it.skuGuid })
        SkuItemDao.deleteBySkuGuid(db, "sku-lip-red")
        // Once the row has been removed, getSku finds nothing even when it is passed true.
        assertFalse(SkuDao.getSku(db, "sku-lip-red", true).isPresent)
        assertEquals(0, SkuItemDao.getBySkuGuid(db, "sku-lip-red").size)
    }

    @Test
    fun skuSetRowsRoundTrip() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        SkuSetDao.insertOrReplace(db, SkuSet.SkuSetBuilder("set1").setType("lipstick").setLastModified(5)
            .setMetadataJson("""{"name":"Reds"}""").build())
        for (item in listOf("item1", "item2")) {
            // Both items share a set and a SKU and differ only by item guid. Both rows are kept
            // and read back in insert order.
            SkuSetItemDao.insert(db, SkuSetItem.SkuSetItemBuilder("set1").setSkuGuid("sku1").setItemGuid(item).setMetadata("{}").build())
        }

        assertEquals("Reds", SkuSetDao.getSkuSet(db, "set1").get().metadata.name)
        assertEquals(listOf("set1"), SkuSetDao.getSkuSetIdsByType(db, "lipstick"))
        assertEquals(listOf("item1", "item2"), SkuSetItemDao.getSkuSetItems(db, "set1").map { it.itemGuid })

        // Deleting the set does not remove its items, so SkuSetItemDao.delete is called for them
        // as well.
        SkuSetDao.delete(db, "set1")
        SkuSetItemDao.delete(db, "set1")
        assertFalse(SkuSetDao.getSkuSet(db, "set1").isPresent)
        assertEquals(0, SkuSetItemDao.getSkuSetItems(db, "set1").size)
    }

    @Test
    fun patternPalettesOfAnItemAreSoftDeletedWithIt() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        // p1 covers the index string "0" and p2 covers "0, 1". A query for "0, 1" returns only p2,
        // while a null index string returns both patterns.
        for ((pattern, indexes) in listOf("p1" to "0", "p2" to "0, 1")) {
            PatternDao.insertPaletteInfo(db, PatternPaletteInfo(pattern, "item1", indexes, "SKU", 2, "50,50", "", "", PatternPaletteInfo.EMPTY))
        }
        assertEquals(listOf("p2"), PatternDao.getIdsByType(db, "item1", "0, 1", false))
        assertEquals(listOf("p1", "p2"), PatternDao.getIdsByType(db, "item1", null, false))

        // After marking, the false flag leaves both patterns out and the true flag still lists
        // them. deleteByItemGuids then removes them from the true query too.
        PatternDao.markAsDeletedByItemGuids(db, listOf("item1"))
        assertEquals(emptyList<String>(), PatternDao.getIdsByType(db, "item1", null, false))
        assertEquals(listOf("p1", "p2"), PatternDao.getIdsByType(db, "item1", null, true))
        PatternDao.deleteByItemGuids(db, listOf("item1"))
        assertEquals(emptyList<String>(), PatternDao.getIdsByType(db, "item1", null, true))
    }
}
