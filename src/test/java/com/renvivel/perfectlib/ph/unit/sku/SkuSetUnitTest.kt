/*
 * Syncs a served SKU set into the local database through SkuSetUnit. It then reads the set back
 * both as a built SKU and as its stored item rows. Last, it checks that asking for a set the
 * server lacks fails with an error naming that set.
 */
package com.renvivel.perfectlib.ph.unit.sku

import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.database.onWorker
import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.internal.DownloadTaskCancelable
import com.renvivel.perfectlib.ph.database.ymk.skuset.SkuSetItemDao
import com.renvivel.perfectlib.servedContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class SkuSetUnitTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = servedContent()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aServedSkuSetIsStoredWithItsItemsAndAMissingOneFails() {
        // blockingGet waits until the sync has written its rows, so the reads below see them.
        onWorker { SkuSetUnit.queryAndSyncToDB(listOf("set-lips"), true, DownloadTaskCancelable.NOP, true).blockingGet() }
        assertEquals("lipstick", onWorker { SkuSetUnit.buildSkuSetSku("set-lips").type })
        assertEquals(setOf("sku-lip-red", "sku-lip-pink"),
            onWorker { SkuSetItemDao.getSkuSetItems(YMKDatabase.getReadableDatabase(), "set-lips").map { it.skuGuid }.toSet() })
        val error = runCatching { onWorker { SkuSetUnit.queryAndSyncToDB(listOf("set-none"), true, DownloadTaskCancelable.NOP, false).blockingGet() } }
        // The failure arrives wrapped in an ExecutionException, so the set id is looked for in the
        // message of its cause.
        assertTrue((error.exceptionOrNull() as ExecutionException).cause!!.message!!.contains("set-none"))
    }
}
