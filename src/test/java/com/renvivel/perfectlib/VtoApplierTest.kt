/*
 * Tests VtoApplier applying, reporting and clearing effects on a MakeupCam, with SKUs and looks
 * downloaded from a local ContentServer. setUp builds the whole chain in order: served content,
 * the INITIALIZED state and makeup flag, SkuHandler and LookHandler with URL images, the camera
 * opened at one size with one gray frame, and then the applier; tearDown undoes it. Each callback
 * is waited for with await. lipstickOn reads whether the live makeup filter has its lipstick
 * feature on, which is how an applied or cleared effect is seen.
 */
package com.renvivel.perfectlib

import android.graphics.Bitmap
import android.os.Looper
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter.MakeupLiveFeatures
import com.renvivel.common.PfCommons
import com.renvivel.contentserver.ContentServer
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

/** What start hands its callback, the main looper run meanwhile; Unit when 20 s pass first. */
fun <T> await(start: ((T) -> Unit) -> Unit): T {
    // Unit marks a callback that has not come yet, so a callback that hands over null, as a
    // success in applied does, still ends the wait.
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

/**
 * VtoApplier on a MakeupCam fed camera frames, with SKUs from the content server's stand-in. The
 * SDK is set up here as a successful init leaves it; the init itself stops at the licence.
 */
@RunWith(RobolectricTestRunner::class)
class VtoApplierTest {
    private lateinit var server: ContentServer
    private lateinit var cam: MakeupCam
    private lateinit var applier: VtoApplier
    private val state = PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }

    /**
     * Turns an ApplyCallback into what await returns: null on success and the throwable on
     * failure, with the bitmap dropped.
     */
    private fun applied(apply: (VtoApplier.ApplyCallback) -> Unit): Throwable? = await { done ->
        apply(object : VtoApplier.ApplyCallback {
            override fun onSuccess(bitmap: Bitmap?) = done(null)
            override fun onFailure(throwable: Throwable?) = done(throwable)
        })
    }

    private fun effectIds() = await<List<EffectId>> { done ->
        applier.getEffectIds(object : VtoApplier.EffectIdCallback {
            override fun onSuccess(effectIds: List<EffectId>) = done(effectIds)
            override fun onFailure(throwable: Throwable?) = throw throwable!!
        })
    }

    private val lipstickOn get() = cam.camera.liveMakeupCtrl.filter.isFeatureEnabled(MakeupLiveFeatures.LIPSTICK)

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = app.cacheDir.path
        server = servedContent()
        // What a successful init leaves behind too: the state, the makeup licence flag and the
        // handlers.
        state.set(null, PerfectLib.State.INITIALIZED)
        PerfectLib.effectParams.enableMakeup = true
        SkuHandler.init(Configuration.ImageSource.URL)
        LookHandler.init(Configuration.ImageSource.URL)
        cam = await { done ->
            MakeupCam.create(CameraView(app), object : MakeupCam.CreateCallback {
                override fun onSuccess(makeupCam: MakeupCam) = done(makeupCam)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        // A front camera at 90 degrees with 4x2 frames; the frame sent next matches that size, 12
        // bytes of mid gray.
        cam.onCameraOpened(true, 90, 4, 2)
        cam.sendCameraBuffer(CameraFrame(ByteArray(4 * 2 * 3 / 2) { 128.toByte() }, 4, 2, true))
        // The applier is created only after the camera has been opened and sent a frame.
        applier = await { done ->
            VtoApplier.create(cam, object : VtoApplier.CreateCallback {
                override fun onSuccess(vtoApplier: VtoApplier) = done(vtoApplier)
                override fun onFailure(throwable: Throwable?) = throw throwable!!
            })
        }
    }

    /**
     * Undoes setUp: it releases both handlers, clears the makeup flag, sets RELEASED and stops the
     * server.
     */
    @After
    fun tearDown() {
        SkuHandler.release()
        LookHandler.release()
        PerfectLib.effectParams.enableMakeup = false
        state.set(null, PerfectLib.State.RELEASED)
        server.stop()
    }

    @Test
    fun aSkuIsDownloadedAppliedReportedAndCleared() {
        val setting = VtoSetting.builder().setProductGuid("sku-lip-pink").setSkuGuid("item-lip-pink-1").build()
        // The setting names only a product and a shade; a success must turn on the lipstick
        // feature of the live filter.
        assertEquals(null, applied { applier.apply(listOf(setting), null, it) })
        assertTrue(lipstickOn)

        val effectId = effectIds().single()
        assertEquals(PerfectEffect.LIPSTICK, effectId.type)
        assertEquals(listOf("sku-lip-pink", "item-lip-pink-1"), listOf(effectId.productGuid, effectId.skuGuid))
        // With no intensity given in the setting, the one reported intensity is 70.
        assertEquals(listOf(70), effectId.intensities)
        val productIds = await<List<ProductId>> { done ->
            applier.getProductIds(object : VtoApplier.ProductIdCallback {
                override fun onSuccess(productIds: List<ProductId>) = done(productIds)
                override fun onFailure(throwable: Throwable?) = throw throwable!!
            })
        }
        assertEquals(listOf("sku-lip-pink"), productIds.map { it.productGuid })

        // Clearing must both switch the feature off and leave no effect ids to report.
        assertEquals(null, applied { applier.clearAllEffects(it) })
        assertFalse(lipstickOn)
        assertEquals(emptyList<EffectId>(), effectIds())
    }

    @Test
    fun emptyIntensityMapsAreAppliedAsNoChange() {
        // Empty maps change nothing and must still succeed, for both color and reshape
        // intensities.
        assertEquals(null, applied { applier.setIntensities(emptyMap(), it) })
        assertEquals(null, applied { applier.setReshapeIntensities(emptyMap(), it) })
    }

    @Test
    fun aLookIsDownloadedAppliedAndReportedWithItsSkus() {
        // The look is applied by its guid; download progress is ignored and only the outcome is
        // kept.
        val failure = await<Throwable?> { done ->
            applier.apply(LookSetting("look-day"), object : VtoApplier.DownloadAndApplyCallback {
                override fun onSuccess(bitmap: Bitmap?) = done(null)
                override fun onFailure(throwable: Throwable?) = done(throwable)
                override fun downloadProgress(progress: Double) = Unit
            })
        }
        assertEquals(null, failure)
        assertTrue(lipstickOn)
        val effectId = effectIds().single()
        // The look's one effect is the pink lipstick shade, the same one the first test applies
        // directly.
        assertEquals(listOf("sku-lip-pink", "item-lip-pink-1"), listOf(effectId.productGuid, effectId.skuGuid))
    }
}
