/*
 * Tests LookHandler's makeup, nail and jewelry looks against a local content server. They cover
 * syncing the lists, listing them, downloading, update status, cache cleanup and a preloaded look.
 * setUp starts the server and clears the status-modified dates kept in the three preference
 * stores. Then it sets PerfectLib's private state to INITIALIZED by reflection and initialises
 * LookHandler; tearDown undoes this in reverse order. Each helper turns one LookHandler callback
 * into a blocking value. Tests that edit looks.json first call serveACopyOfTheData, which restarts
 * the server on a temporary copy of the data.
 */
package com.renvivel.perfectlib

import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.database.onWorker
import com.renvivel.perfectlib.hc.YMKDatabase
import com.renvivel.perfectlib.hc.preferences.JewelryLookHandlerPreferences
import com.renvivel.perfectlib.hc.preferences.LookHandlerPreferences
import com.renvivel.perfectlib.hc.preferences.NailLookHandlerPreferences
import com.renvivel.perfectlib.ph.database.ymk.look.LookIdDao
import com.renvivel.perfectlib.ymk.kernelctrl.BaseConfigHelper
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager
import com.renvivel.perfectlib.ymk.model.BeautyMode
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The look handlers behind the licence check: their lists synced from the content server's stand-in, a look downloaded. */
@RunWith(RobolectricTestRunner::class)
class LooksTest {
    private lateinit var server: ContentServer
    private val state = PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }
    /**
     * A getter rather than a stored value, so each call returns the instance created by this
     * test's LookHandler.init.
     */
    private val handler get() = LookHandler.getInstance()

    /**
     * Returns null on success and the error on failure, so tests can assert the sync against null.
     */
    private fun sync(type: LookType) = await<Throwable?> { done ->
        handler.syncServer(type, object : LookHandler.SyncServerCallback {
            override fun onSuccess() = done(null)
            override fun onFailure(e: Throwable) = done(e)
        })
    }

    private fun list(type: LookType) = await<List<LookInfo>> { done ->
        handler.getList(type, object : LookHandler.GetListCallback {
            override fun onSuccess(looks: List<LookInfo>) = done(looks)
            override fun onFailure(e: Throwable) = throw e
        })
    }

    /**
     * Gives null when the download succeeds and the error otherwise; progress is ignored.
     */
    private fun download(look: LookInfo) = await<Throwable?> { done ->
        handler.download(look, object : LookHandler.DownloadCallback {
            override fun progress(progress: Double) = Unit
            override fun onSuccess() = done(null)
            override fun onFailure(e: Throwable) = done(e)
        })
    }

    /** The stand-in serves a copy of its data, which a test may change. */
    private fun serveACopyOfTheData(): File {
        // Copies the data to a temporary folder, then replaces the server started in setUp with
        // one on a fresh port that serves the copy. NetworkManager is pointed at the new base so
        // the handler's requests go there.
        val data = kotlin.io.path.createTempDirectory("looks").toFile()
        File("../stubs/com/renvivel/contentserver/data").copyRecursively(data)
        server.stop()
        server = ContentServer(data, 0)
        NetworkManager.updateUriDomain(server.base)
        return data
    }

    private fun needsUpdate(type: LookType) = await<Boolean> { done ->
        handler.checkNeedToUpdate(type, object : LookHandler.CheckNeedToUpdateCallback {
            override fun onSuccess(needToUpdate: Boolean) = done(needToUpdate)
            override fun onFailure(e: Throwable) = throw e
        })
    }

    @Before
    fun setUp() {
        server = servedContent()
        // What a successful init leaves behind too: the state and the handlers.
        // No list digest kept from an earlier test (the preferences outlive a test's database).
        LookHandlerPreferences.resetStatusModifiedDate()
        NailLookHandlerPreferences.resetStatusModifiedDate()
        JewelryLookHandlerPreferences.resetStatusModifiedDate()
        // The state is set before LookHandler.init so the handler starts as it would after a
        // successful init.
        state.set(null, PerfectLib.State.INITIALIZED)
        LookHandler.init(Configuration.ImageSource.URL)
    }

    @After
    fun tearDown() {
        LookHandler.release()
        state.set(null, PerfectLib.State.RELEASED)
        server.stop()
    }

    @Test
    fun makeupLooksSyncedListedAndOneDownloaded() {
        assertEquals(null, sync(LookType.MAKEUP))
        val looks = list(LookType.MAKEUP)
        // The list comes back in the server's order, and no look is downloaded until download()
        // runs.
        assertEquals(listOf("look-day", "look-night"), looks.map { it.guid })
        assertFalse(looks[0].isDownloaded)
        assertEquals(null, download(looks[0]))
        // Reads the look back from local storage. After the download it is marked as downloaded
        // and carries the server's name.
        val downloaded = await<List<LookInfo>> { done -> handler.getLookInfosWithGuids(listOf("look-day"), done) }.single()
        assertTrue(downloaded.isDownloaded)
        assertEquals("Day look", downloaded.name)
        assertEquals(listOf("look-day"), LookIdDao.getGuids(YMKDatabase.getReadableDatabase(), "Look"))
        // A look with a reference element downloads both, and saves them together.
        assertEquals(null, download(looks[1]))
        assertTrue(File(DownloadFolderHelper.getDownloadFolderPath(), "look/eyes-night/makeup_template.xml").isFile)
        assertTrue(onWorker { ApplyEffectUtility.getValidLook("look-night") }.isPresent)
        val effect = onWorker { ApplyEffectUtility.getValidLook("look-day") }.get().cachedEffects.single()
        assertEquals(BeautyMode.LIP_STICK, effect.effectType)
        // Only the last six hex digits are compared, which leaves out any alpha bits of the stored
        // color.
        assertEquals("F4A6B8", Integer.toHexString(effect.colors.single().color).uppercase().takeLast(6))
    }

    @Test
    fun updateStatusOfLooksAfterADownload() {
        sync(LookType.MAKEUP)
        assertEquals(null, download(list(LookType.MAKEUP)[0]))
        val status = await<Map<String, MakeupItemStatus>> { done ->
            handler.checkNeedToUpdateWithGuids(listOf("look-day", "look-night", "look-gone"), object : LookHandler.CheckNeedToUpdateWithGuidsCallback {
                override fun onSuccess(result: Map<String, MakeupItemStatus>) = done(result)
                override fun onFailure(e: Throwable) = throw e
            })
        }
        // The downloaded look-day is UPDATED and the never-downloaded look-night is OUTDATED.
        // look-gone is not on the server, so it is NOT_FOUND.
        assertEquals(mapOf("look-day" to MakeupItemStatus.UPDATED, "look-night" to MakeupItemStatus.OUTDATED,
            "look-gone" to MakeupItemStatus.NOT_FOUND), status)
    }

    @Test
    fun nailAndJewelryLooksByTheirHandlers() {
        assertEquals(null, sync(LookType.NAIL))
        val nails = list(LookType.NAIL)
        assertEquals(listOf("look-nail-french"), nails.map { it.guid })
        assertEquals(null, download(nails[0]))
        assertTrue(list(LookType.NAIL)[0].isDownloaded)
        assertEquals(null, sync(LookType.JEWELRY))
        val jewelry = list(LookType.JEWELRY)
        assertEquals(listOf("look-jewel-silver", "look-jewel-gold"), jewelry.map { it.guid })
        assertEquals(null, download(jewelry[1]))
        assertTrue(list(LookType.JEWELRY)[1].isDownloaded)
    }

    @Test
    fun nailAndJewelryListsNeedAnUpdateOnlyOnceTheServersListChanged() {
        val data = serveACopyOfTheData()
        val types = listOf(LookType.NAIL, LookType.JEWELRY)
        types.forEach { assertEquals(null, sync(it)) }
        // Right after a sync neither list needs an update. Raising lastModified from 17 to 18 in
        // the copy's looks.json makes both need one.
        assertEquals(listOf(false, false), types.map(::needsUpdate))
        File(data, "looks.json").run { writeText(readText().replace("\"lastModified\": 17", "\"lastModified\": 18")) }
        assertEquals(listOf(true, true), types.map(::needsUpdate))
        data.deleteRecursively()
    }

    @Test
    fun aDownloadedLookChangedOnTheServerStaysOutdatedAfterASync() {
        val data = serveACopyOfTheData()
        val looks = mapOf(LookType.MAKEUP to "look-day", LookType.NAIL to "look-nail-french", LookType.JEWELRY to "look-jewel-gold")
        for ((type, guid) in looks) {
            sync(type)
            assertEquals(null, download(list(type).first { it.guid == guid }))
        }
        // Changes the values ending in "00000}" in the copy's looks.json so the server's versions
        // differ from the downloaded ones. The sync that follows does not clear this, and every
        // downloaded look stays OUTDATED.
        File(data, "looks.json").run { writeText(readText().replace("00000}", "00001}")) }
        for (type in looks.keys) assertEquals(null, sync(type))
        val status = await<Map<String, MakeupItemStatus>> { done ->
            handler.checkNeedToUpdateWithGuids(looks.values.toList(), object : LookHandler.CheckNeedToUpdateWithGuidsCallback {
                override fun onSuccess(result: Map<String, MakeupItemStatus>) = done(result)
                override fun onFailure(e: Throwable) = throw e
            })
        }
        assertEquals(looks.values.associateWith { MakeupItemStatus.OUTDATED }, status)
        data.deleteRecursively()
    }

    @Test
    fun cacheCleanedUpOnReleaseDropsADownloadedLook() {
        sync(LookType.MAKEUP)
        assertEquals(null, download(list(LookType.MAKEUP)[0]))
        val folder = File(DownloadFolderHelper.getDownloadFolderPath(), "look/look-day")
        assertTrue(folder.isDirectory)
        // After cleanUp the look's folder is gone and the look no longer counts as valid.
        CacheCleaner.cleanUp(0, SettableFuture.create()).blockingAwait()
        assertFalse(folder.exists())
        assertFalse(onWorker { ApplyEffectUtility.getValidLook("look-day") }.isPresent)
    }

    @Test
    fun preloadedLookInstalledFromTheDebugFolder() {
        // Builds the preload layout under the debug folder: LOOK/look-pre/template.zip beside
        // LOOK_info.json and metadata.json.
        val look = File(BaseConfigHelper.DEBUG_ROOT_FOLDER, "preload/LOOK/look-pre")
        look.mkdirs()
        ZipOutputStream(File(look, "template.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("makeup_template.xml"))
            // The template is reused from look-day with its guid rewritten to look-pre.
            zip.write(File("../stubs/com/renvivel/contentserver/data/files/look-day/template/makeup_template.xml")
                .readText().replace("look-day", "look-pre").toByteArray())
        }
        File(look.parentFile, "LOOK_info.json").writeText("""{"looks": [{"guid": "look-pre", "makeupVer": 3}]}""")
        File(look.parentFile, "metadata.json").writeText("""{"status": "OK", "itemList": [{"guid": "look-pre", "type": "Look",
            "name": "Preloaded", "makeupVer": 3, "downloadUrl": "http://127.0.0.1/look-pre/template.zip"}]}""")
        // The wrapper collects per-item errors; the preload must leave none.
        val errors = PerfectLib.InitialCallbackWrapper(object : PerfectLib.InitialCallback {
            override fun onFailure(throwable: Throwable, errors: Map<String, Throwable>) = Unit
            override fun onInitialized(functionalities: Set<Functionality>, errors: Map<String, Throwable>) = Unit
        })
        try {
            ContentPreloader(Path.assets("preload"), errors, Configuration.ImageSource.URL, Configuration.FunStickerQuality.SD)
                .preload().subscribeOn(Schedulers.io()).blockingAwait() // init runs it on a worker
        } finally {
            // Deletes the whole preload folder, two levels above look-pre, even when the preload
            // fails.
            look.parentFile!!.parentFile!!.deleteRecursively()
        }
        assertEquals(emptyMap<String, Throwable>(), errors.errors)
        // After the preload, look-pre is installed and reported as downloaded.
        assertTrue(await<List<LookInfo>> { done -> handler.getLookInfosWithGuids(listOf("look-pre"), done) }.single().isDownloaded)
    }
}
