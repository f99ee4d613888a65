/*
 * Follows one SKU through SkuDataForProtocol the way the SDK does. Its metadata is fetched from
 * the content server, create splits it into download components, and each component is downloaded
 * into its folder. The template in the downloaded content is then parsed and attached with
 * updateTemplates, and saveToDatabase stores the SKU and its palette. Database work runs through
 * onWorker, which hands back the block's value.
 */
package com.renvivel.perfectlib

import com.renvivel.common.io.IO
import com.renvivel.common.network.NetworkTaskManager
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.database.onWorker
import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.internal.DownloadTaskCancelable
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao
import com.renvivel.perfectlib.ph.template.TemplateUtils
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SkuDataForProtocolTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = servedContent()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun skuZipsAreDownloadedAndItsTemplateSavedWithIt() {
        // Blocking fetch of the metadata for one guid; single() fails the test unless exactly one
        // SKU comes back.
        val sku = NetworkCacheRequests.SkuByGuidsBuilder(listOf("sku-lip-red"), 0).build().blockingGet().skus.single()
        val data = SkuDataForProtocol.create(listOf(sku), Configuration.ImageSource.FILE)
        // With FILE as the image source, the SKU yields two components, content files first and
        // the image second, and the indexes below rely on that order.
        assertEquals(listOf(SkuDataForProtocol.DownloadType.IDC_FILES, SkuDataForProtocol.DownloadType.IMAGE), data.downloadComponents.map { it.type })
        for (component in data.downloadComponents) {
            onWorker { component.download(sku.skuGUID, NetworkTaskManager.TaskPriority.LOW, DownloadTaskCancelable.NOP).blockingAwait() } // as the SDK downloads
        }
        assertTrue(File(data.downloadComponents[1].folder, "thumb.png").isFile)
        val content = data.downloadComponents[0].folder
        SkuDataForProtocol.updateTemplates(sku, data, TemplateUtils.parseTemplate(IO.makeDirPrefix(content.absolutePath), "makeup_template.xml", YMKPrimitiveData.SourceType.SKU))
        onWorker { data.saveToDatabase() }
        assertTrue(onWorker { SkuDao.get(YMKDatabase.getReadableDatabase(), "sku-lip-red").isPresent })
        assertEquals(2, onWorker { TemplateUtils.getPalette("palette-lip-red").colors.size })
    }
}
