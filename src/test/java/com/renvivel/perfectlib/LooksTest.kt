package com.renvivel.perfectlib

import android.os.Looper
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.database.freshDatabase
import com.renvivel.perfectlib.ymk.Globals
import com.renvivel.perfectlib.ymk.SdkConfig
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager
import com.renvivel.perfectlib.ymk.model.BeautyMode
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

/** The look handlers behind the licence check: their lists synced from the content server's stand-in, a look downloaded. */
@RunWith(RobolectricTestRunner::class)
class LooksTest {
    private lateinit var server: ContentServer
    private val state = PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }
    private val handler get() = LookHandler.getInstance()

    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var result: Any? = Unit
        start { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result === Unit && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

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

    @Before
    fun setUp() {
        freshDatabase()
        Globals(RuntimeEnvironment.getApplication()).onCreate()
        SdkConfig.loadDefault()
        server = ContentServer.start()
        // What a successful init leaves behind: the content domain, the state and the handlers.
        NetworkManager.updateUriDomain(server.base)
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
        assertEquals(listOf("look-day", "look-night"), looks.map { it.guid })
        assertFalse(looks[0].isDownloaded)
        assertEquals(null, await<Throwable?> { done ->
            handler.download(looks[0], object : LookHandler.DownloadCallback {
                override fun progress(progress: Double) = Unit
                override fun onSuccess() = done(null)
                override fun onFailure(e: Throwable) = done(e)
            })
        })
        val downloaded = await<List<LookInfo>> { done -> handler.getLookInfosWithGuids(listOf("look-day"), done) }.single()
        assertTrue(downloaded.isDownloaded)
        assertEquals("Day look", downloaded.name)
        val effect = ApplyEffectUtility.getValidLook("look-day").get().cachedEffects.single()
        assertEquals(BeautyMode.LIP_STICK, effect.effectType)
        assertEquals("F4A6B8", Integer.toHexString(effect.colors.single().color).uppercase().takeLast(6))
    }

    @Test
    fun nailAndJewelryLooksByTheirHandlers() {
        assertEquals(null, sync(LookType.NAIL))
        assertEquals(listOf("look-nail-french"), list(LookType.NAIL).map { it.guid })
        assertEquals(null, sync(LookType.JEWELRY))
        assertEquals(listOf("look-jewel-silver", "look-jewel-gold"), list(LookType.JEWELRY).map { it.guid })
    }
}
