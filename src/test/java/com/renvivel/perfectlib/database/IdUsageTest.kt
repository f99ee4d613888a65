/*
 * Tests id-usage storage along two paths. The first goes through IdUsageDao on the content
 * database from a worker thread. The second writes rows straight into IdUsageDatabase's own table
 * with ContentValues and reads one value type back. Reading usages from the test thread must throw
 * IllegalStateException, while the same read on a worker returns the rows.
 */
package com.renvivel.perfectlib.database

import android.content.ContentValues
import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.hc.database.mcsdk.IdUsageDatabase
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdUsageTest {
    @Before
    fun setUp() = freshDatabase()

    @Test
    fun idUsageRowsByTypeAndAge() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        // The sizes 10 and 20 give the summation of 30 checked below. Setting sku1's timestamp to
        // 5 leaves look1 first when the rows are sorted by timestamp.
        IdUsageDao.addOrUpdate(db, IdUsageDao.Row.create("sku1", IdUsageDao.Type.SKU, "/sku1", 10))
        IdUsageDao.addOrUpdate(db, IdUsageDao.Row.create("look1", IdUsageDao.Type.MAKEUP_LOOK, "/look1", 20))
        IdUsageDao.updateTimestamp(db, "sku1", 5)

        assertEquals(listOf("look1", "sku1"), IdUsageDao.sortByTimestamp(db).map { it.id })
        assertEquals(listOf("sku1"), IdUsageDao.getByType(db, IdUsageDao.Type.SKU).map { it.id })
        assertEquals(30L, IdUsageDao.getSizeSummation(db))
        IdUsageDao.remove(db, "sku1")
        assertFalse(IdUsageDao.getById(db, "sku1").isPresent)
    }

    @Test
    fun idUsageDatabaseReadsOneTypeOffTheMainThread() {
        val database = IdUsageDatabase.getInstance()
        // This helper is separate from the one freshDatabase deletes, so the table is cleared to
        // keep rows from earlier tests out of the result.
        database.writableDatabase.delete("IdUsage", null, null)
        for ((id, type) in listOf("s1" to "sku", "l1" to "look")) {
            database.writableDatabase.insert("IdUsage", null, ContentValues().apply {
                put("KeyId", id); put("ValueType", type); put("ValueFolderPath", "/$id")
            })
        }

        assertThrows(IllegalStateException::class.java) { database.getUsages(IdUsageDatabase.ValueType.SKU) }
        // The same call that threw on the test thread succeeds on a worker and returns only the
        // "sku" row.
        assertEquals(listOf("s1"), onWorker { database.getUsages(IdUsageDatabase.ValueType.SKU).map { it.id } })
    }
}
