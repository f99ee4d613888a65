/*
 * Stores a look parsed from a server item-list response and checks that three things come back:
 * the look row through LookDao, its guid under the makeup category through LookIdDao, and one
 * makeup-item row per reference element through MakeupItemDao. Deleting the look through LookDao
 * also clears its guid from the category list.
 */
package com.renvivel.perfectlib.database

import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.ph.database.ymk.look.LookDao
import com.renvivel.perfectlib.ph.database.ymk.look.LookIdDao
import com.renvivel.perfectlib.ph.database.ymk.look.LookType
import com.renvivel.perfectlib.ph.database.ymk.makeupitem.MakeupItemDao
import com.renvivel.perfectlib.ph.kernelctrl.networkmanager.task.MakeupItemListResponse
import com.renvivel.perfectlib.ph.template.ReferenceElementInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookTablesTest {
    @Before
    fun setUp() = freshDatabase()

    @Test
    fun lookFromServerResponseRoundTrip() = onWorker {
        val db = YMKDatabase.getWritableDatabase()
        // The response holds one item, and single() fails if parsing yields any other count. The
        // download url points at a loopback port and nothing is fetched in this test.
        val look = MakeupItemListResponse("""{"status": "OK", "itemList": [{"guid": "look-day", "type": "Look", "name": "Day look",
            "downloadUrl": "http://127.0.0.1:1/look-day.zip", "lastModified": 1700000300000, "referenceElements": [{"id": "eyes-1", "size": 10}]}]}""").items.single()
        LookDao.insert(db, look.category, look)
        // Each reference element becomes a makeup-item row that points at the look's guid, which
        // is why a lookup by "look-day" returns eyes-1.
        for (element in look.referenceElements) {
            MakeupItemDao.insertOrUpdate(db, MakeupItemDao.prepare(ReferenceElementInfo(element.id, look.guid)))
        }

        assertEquals("Day look", LookDao.query(db, "look-day").name)
        assertEquals(listOf("look-day"), LookIdDao.getGuids(db, LookType.LookCategory.MAKEUP.typeName))
        assertEquals(listOf("eyes-1"), MakeupItemDao.getByReferencedId(db, "look-day").map { it.id })

        // Only LookDao.delete is called here, yet the makeup guid list is empty afterwards.
        LookDao.delete(db, "look-day")
        assertNull(LookDao.query(db, "look-day"))
        assertEquals(emptyList<String>(), LookIdDao.getGuids(db, LookType.LookCategory.MAKEUP.typeName))
    }
}
