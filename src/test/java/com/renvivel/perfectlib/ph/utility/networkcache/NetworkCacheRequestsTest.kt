/*
 * Sends each NetworkCacheRequests builder to the content server started in setUp and checks the
 * records parsed from the answers. Several tests chain two requests, passing the guids one answer
 * lists into the next builder. Looks fetched by the look list are also expected to be stored in
 * LookCache. The last test stops the server first and shows that ComponentDownloader answers from
 * IdSystem rows already in the database without a request.
 */
package com.renvivel.perfectlib.ph.utility.networkcache

import com.renvivel.common.network.NetworkTaskManager
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.database.onWorker
import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.internal.DownloadTaskCancelable
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import com.renvivel.perfectlib.ph.database.ymk.idsystem.IdSystemDao
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.ComponentDownloader
import com.renvivel.perfectlib.ph.template.TemplateRecord
import com.renvivel.perfectlib.ph.template.TemplateUtils
import com.renvivel.perfectlib.servedContent
import com.renvivel.perfectlib.ymk.model.BeautyMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The requests of the SKU and look jobs, answered by the content server's stand-in and parsed
 * into the SDK's records.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkCacheRequestsTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        // What a successful init leaves behind: the content domain it answered with.
        server = servedContent()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun skuTreeOfOneTypeIsNotModifiedUnderItsDigest() {
        val tree = NetworkCacheRequests.SkuGuidsByTypeBuilder("lipstick", "").build().blockingGet()
        assertEquals(listOf("sku-lip-red", "sku-lip-pink"), tree.result.items.map { it.skuGuid })
        // Sending back the digest of the first answer makes the server reply 304, the HTTP code
        // for an unchanged resource, instead of the tree again.
        val again = NetworkCacheRequests.SkuGuidsByTypeBuilder("lipstick", tree.result.messageDigest).build().blockingGet()
        assertEquals(304, again.responseCode)
    }

    @Test
    fun skuMetadataByGuidsAndByShadeIds() {
        // A guid the server lacks is not dropped: it still gets an entry, in request order, whose
        // status code maps to NOT_FOUND.
        val skus = NetworkCacheRequests.SkuByGuidsBuilder(listOf("sku-hair-brown", "sku-gone"), 0).build().blockingGet().skus
        assertEquals("hair_dye", skus[0].type)
        // The zip URL is built on the server's own base, so it follows whatever port the server
        // took.
        assertEquals(server.base + "/files/sku-hair-brown/content.zip", skus[0].content_zip)
        assertEquals(SkuMetadata.StatusCode.NOT_FOUND, SkuMetadata.StatusCode.fromCode(skus[1].statusCode))
        // Shade ids select SKUs too; here shade-lip-201 resolves to the pink lipstick alone.
        val byShade = NetworkCacheRequests.SkuByCustShadeIdsBuilder(listOf("shade-lip-201")).build().blockingGet().skus
        assertEquals(listOf("sku-lip-pink"), byShade.map { it.skuGUID })
    }

    @Test
    fun productsAndShadeMappingsOfSkus() {
        val products = NetworkCacheRequests.ProductGuidBySkuGuidBuilder(listOf("sku-lip-red")).build().blockingGet().products
        assertEquals("prod-lip-1", products.single().productGuid)
        // Both single() calls also assert that hair_dye has exactly one mapping holding exactly
        // one item.
        val mapping = NetworkCacheRequests.ProductMappingBuilder("hair_dye").build().blockingGet().mappings.single()
        assertEquals("shade-hair-301", mapping.items.single().shadetId)
    }

    @Test
    fun skuSetsListedThenFetchedByGuid() {
        // The listed set ids are passed straight back to fetch the sets; the data holds one set,
        // whose guids are its two lipstick items.
        val ids = NetworkCacheRequests.SkuSetListBuilder().build().blockingGet().skuSetIdEntries.map { it.skuSetId }
        val sets = NetworkCacheRequests.SkuSetByGuidsBuilder(ids).build().blockingGet().skuSetInfos
        assertEquals(listOf("item-lip-red-1", "item-lip-pink-1"), sets.single().guids)
    }

    @Test
    fun backgroundsAndProductMasks() {
        // Backgrounds take two requests: the store list for the type gives guids, and those guids
        // give the items with their descriptions.
        val tree = NetworkCacheRequests.StoreItemListBuilder("background", "44.0", "").build().blockingGet().result
        val backgrounds = NetworkCacheRequests.BackgroundStoreItemBuilder(tree.items.map { it.skuGuid }).build().blockingGet().result
        assertEquals("Plain studio wall", backgrounds.backgrounds.single().payload.data.description)
        // Product masks follow the same list-then-fetch pattern, and the SKU guids of every
        // fetched mask are flattened in order.
        val masks = NetworkCacheRequests.ProductMaskListBuilder("lipstick").build().blockingGet().products.map { it.guid }
        val skus = NetworkCacheRequests.ProductMaskByGuidsBuilder(masks).build().blockingGet().skus
        assertEquals(listOf("sku-lip-red", "sku-lip-pink"), skus.flatMap { it.skuInfo.skuGuids })
    }

    @Test
    fun lookListIsKeptForTheLookHandler() {
        // Besides returning the looks, the request is expected to store them, which the second
        // assert reads back through the cache's provider.
        val looks = NetworkCacheRequests.LookListBuilder(null, false).build().blockingGet().result.looks
        assertEquals(listOf("look-day", "look-night"), looks.map { it.guid })
        assertEquals(looks.map { it.guid }, LookCache.LookCacheProvider.instance.load().looks.map { it.guid })
    }

    @Test
    fun nailAndJewelryLooksNewestFirst() {
        // Nail and jewelry looks come from separate builders whose results differ in shape: looks
        // for nails, items for jewelry.
        assertEquals(listOf("look-nail-french"), NetworkCacheRequests.NailLookBuilder(null).build().blockingGet().result.looks.map { it.guid })
        val jewelry = NetworkCacheRequests.JewelryLookBuilder(null).build().blockingGet().result
        assertEquals(listOf("look-jewel-silver", "look-jewel-gold"), jewelry.items.map { it.guid })
    }

    @Test
    fun lookMetadataByGuids() {
        // single() requires exactly one record back for one guid; a positive size shows the length
        // was parsed as well as the URL.
        val look = NetworkCacheRequests.MakeupItemByGuidsBuilder(listOf("look-night")).build().blockingGet().single()
        assertEquals(server.base + "/files/look-night/template.zip", look.downloadUrl)
        assertTrue(look.size > 0)
    }

    @Test
    fun idSystemItemsAlreadyStoredAreNotRequestedAgain() {
        // Seeds the IdSystem table with the very record the lookup below asks for.
        onWorker { IdSystemDao.insert(YMKDatabase.getWritableDatabase(), TemplateRecord("pattern-lip-matte", "", 3)) }
        server.stop() // offline, so a request would fail
        // With the record stored and the server stopped, the call still succeeds, and the first
        // part of its pair is expected empty since nothing was left to fetch.
        val stored = onWorker { ComponentDownloader.getIdSystemData2(listOf("pattern-lip-matte"), "", BeautyMode.LIP_STICK,
            YMKPrimitiveData.SourceType.SKU, TemplateUtils.MAKEUP_VERSION.toFloat(), NetworkTaskManager.TaskPriority.LOW, DownloadTaskCancelable.NOP).blockingGet() }
        assertEquals(emptyList<TemplateRecord>(), stored.first)
    }
}
