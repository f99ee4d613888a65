/*
 * Holds the setup helpers shared by these tests, together with the SkuHandler tests themselves.
 * servedContent prepares a fresh database and SDK settings and points the network domain at a new
 * ContentServer. initializedSdk adds the INITIALIZED state and SkuHandler.init, and releaseSdk
 * undoes both and stops the server, so tests pair them in setUp and tearDown. awaitMain is how the
 * asynchronous callbacks are waited for. The tests sync lipsticks from the server, then check
 * listing, clearing, SKU sets, download progress and mapping mode.
 */
package com.renvivel.perfectlib

import android.graphics.Color
import android.os.Looper
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.database.freshDatabase
import com.renvivel.perfectlib.hc.preferences.SkuHandlerPreferences
import com.renvivel.perfectlib.ymk.Globals
import com.renvivel.perfectlib.ymk.SdkConfig
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Waits, running the main looper, until done gives a value (a callback has come). */
fun <T> awaitMain(done: () -> T?): T {
    // Polls for up to 30 s, running queued main-looper work each round. A done that returns null
    // means the callback has not come yet, so callers turn a false flag into null with takeIf.
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no callback in 30 s")
}

/**
 * A fresh database and the SDK's settings, with the content server's stand-in serving data as the
 * content domain, as a successful init leaves it. A free port: other runs on this machine may hold
 * the stand-in's own.
 */
fun servedContent(data: File = File("../stubs/com/renvivel/contentserver/data")): ContentServer {
    freshDatabase()
    Globals(RuntimeEnvironment.getApplication()).onCreate()
    SdkConfig.loadDefault()
    return ContentServer(data, 0).also { NetworkManager.updateUriDomain(it.base) }
}

/** The SDK as a successful init leaves it (the init itself stops at the licence), over the content server's stand-in. */
fun initializedSdk(): ContentServer {
    val server = servedContent()
    SkuHandlerPreferences.resetStatusModifiedDate()
    // Sets PerfectLib's private state by reflection before SkuHandler.init, as a real init would
    // have.
    PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }.set(null, PerfectLib.State.INITIALIZED)
    SkuHandler.init(Configuration.ImageSource.FILE)
    return server
}

/**
 * Undoes initializedSdk and whatever tests change on top of it: it releases SkuHandler, restores
 * the default configuration, clears the enabled functionalities, sets RELEASED, and stops the
 * server last.
 */
fun releaseSdk(server: ContentServer) {
    SkuHandler.release()
    PerfectLib.configuration = Configuration.DEFAULT
    PerfectLib.enabledFunctionalities = emptySet()
    PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }.set(null, PerfectLib.State.RELEASED)
    server.stop()
}

@RunWith(RobolectricTestRunner::class)
class SkuHandlerTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = initializedSdk()
    }

    @After
    fun tearDown() = releaseSdk(server)

    /**
     * Syncs the lipstick effect from the server and waits for it to finish; getOrThrow rethrows
     * any sync failure into the test, and progress values are ignored.
     */
    private fun syncLipsticks() {
        var synced: Result<Unit>? = null
        SkuHandler.getInstance().syncServerByEffect(PerfectEffect.LIPSTICK, object : SkuHandler.SyncServerCallback {
            override fun onFailure(throwable: Throwable) { synced = Result.failure(throwable) }
            override fun onSuccess() { synced = Result.success(Unit) }
            override fun progress(value: Double) {}
        })
        awaitMain { synced }.getOrThrow()
    }

    private fun lipsticks(): List<ProductInfo> {
        var listed: Result<List<ProductInfo>>? = null
        SkuHandler.getInstance().getListByEffect(PerfectEffect.LIPSTICK, object : SkuHandler.GetListCallback {
            override fun onFailure(throwable: Throwable) { listed = Result.failure(throwable) }
            override fun onSuccess(productInfoList: List<ProductInfo>) { listed = Result.success(productInfoList) }
        })
        return awaitMain { listed }.getOrThrow()
    }

    @Test
    fun lipsticksAreListedAfterASyncWithTheirShadesOwnColours() {
        syncLipsticks()
        val products = lipsticks()
        // Both lipstick SKUs come back, and the red one carries both of its shade items.
        assertEquals(setOf("sku-lip-red", "sku-lip-pink"), products.map { it.guid }.toSet())
        assertEquals(setOf("item-lip-red-1", "item-lip-red-2"), products.single { it.guid == "sku-lip-red" }.skus.map { it.guid }.toSet())
        // The pink shade's palette (item-lip-pink-1) is what its SKU set items and palettes show.
        assertEquals(listOf(Color.rgb(0xF4, 0xA6, 0xB8)), SkuInfo.getPaletteColors(products.single { it.guid == "sku-lip-pink" }.skus.single()))
    }

    @Test
    fun clearAllRemovesTheContentOfADownloadedSku() {
        syncLipsticks()
        // A synced SKU's content lives in a folder named after its SKU guid, under the id system
        // data path.
        val content = File(DownloadFolderHelper.getIdSystemDataPath(), "sku-lip-red")
        assertTrue(File(content, "makeup_template.xml").isFile)
        var cleared: Unit? = null
        // clearAll's callback gets no value, so cleared is set to Unit to give awaitMain something
        // non-null.
        SkuHandler.getInstance().clearAll { cleared = Unit }
        awaitMain { cleared }
        assertFalse(content.exists())
    }

    @Test
    fun lipstickSetsAreListedByWearingStyleFromTheServerThenFromTheLocalList() {
        syncLipsticks()
        // The list is asked for twice, and the same single set, with its items in the same order,
        // must come back both times; going by the test's name, the second answer comes from the
        // local list.
        repeat(2) {
            var listed: Result<List<SkuSetInfo>>? = null
            SkuHandler.getInstance().getSkuSetListByEffect(PerfectEffect.LIPSTICK, object : SkuHandler.GetSkuSetListCallback {
                override fun onFailure(error: Throwable) { listed = Result.failure(error) }
                override fun onSuccess(skuSetInfos: List<SkuSetInfo>) { listed = Result.success(skuSetInfos) }
            })
            val set = awaitMain { listed }.getOrThrow().single()
            assertEquals("set-lips_ws_01" to "Red and pink", set.guid to set.name)
            assertEquals(listOf("item-lip-red-1", "item-lip-pink-1"), set.items.map { it.skuInfo.guid })
        }
    }

    @Test
    fun aMissingSkuSetStillCountsTowardsFullProgress() {
        val progress = mutableListOf<Double>()
        var failed: Set<String>? = null
        // No lipstick sync is needed here, since downloadSkuSets is given the set guids directly;
        // only set-missing may end up in errors.
        SkuHandler.getInstance().downloadSkuSets(listOf("set-lips", "set-missing"), object : SkuHandler.DownloadSkuSetsCallback {
            override fun onComplete(skuSetInfos: Map<String, List<SkuSetInfo>>, errors: Map<String, Throwable>) { failed = errors.keys }
            override fun progress(value: Double) { progress.add(value) }
        })
        assertEquals(setOf("set-missing"), awaitMain { failed })
        // Progress still reaches 1.0, because the failed set counts as done.
        assertEquals(1.0, progress.max(), 0.0)
    }

    @Test
    fun inMappingModeProductsAndShadesGoByTheCustomersIds() {
        syncLipsticks()
        var updated: Result<Unit>? = null
        SkuHandler.getInstance().updateMappingFromServer(object : SkuHandler.UpdateMappingFromServerCallback {
            override fun onFailure(throwable: Throwable) { updated = Result.failure(throwable) }
            override fun onSuccess() { updated = Result.success(Unit) }
        })
        // The mapping is loaded before mapping mode is switched on in the configuration.
        awaitMain { updated }.getOrThrow()
        PerfectLib.configuration = Configuration.builder().setModelPath(PerfectLib.ModelPath.assets("")).setMappingMode(true).build()

        val products = lipsticks()
        // In mapping mode, products and shades report the customer's ids, such as prod-lip-1 and
        // shade-lip-101, in place of the SKU and item guids.
        assertEquals(setOf("prod-lip-1", "prod-lip-2"), products.map { it.getGuid() }.toSet())
        assertEquals(setOf("shade-lip-101", "shade-lip-102"), products.single { it.getGuid() == "prod-lip-1" }.skus.map { it.getGuid() }.toSet())

        var byId: List<ProductInfo>? = null
        // prod-none has no mapping; the test asserts only on prod-lip-2 and its one shade.
        SkuHandler.getInstance().getProductInfosWithGuids(listOf("prod-lip-2", "prod-none")) { byId = it }
        assertEquals(listOf("shade-lip-201"), awaitMain { byId }.single { it.getGuid() == "prod-lip-2" }.skus.map { it.getGuid() })
    }
}
