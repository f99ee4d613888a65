/*
 * Tests the hand try-on appliers on a HandCam and the accessory applier on a MakeupCam, with the
 * SDK put into the state a successful init leaves. setUp sets PerfectLib's private state to
 * INITIALIZED by reflection and installs the hand and accessory functionalities. It then creates
 * the HandCam and feeds it one 4x2 frame, waiting until the cam holds it as lastFrame. Each test
 * creates its applier through a callback and turns the callback into a value with await. The test
 * then applies effect ids and checks the effect through cam.handEngineCtrl's enabled flags, the
 * argument arrays recorded under applied, the loaded models in objects, and the nail parameters.
 * tearDown sets the state to RELEASED so later tests see a released SDK.
 */
package com.renvivel.perfectlib

import android.graphics.Bitmap
import com.renvivel.common.PfCommons
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import com.renvivel.perfectlib.ph.camera.CameraObject
import com.renvivel.perfectlib.ph.utility.AccessoryParameter
import com.renvivel.perfectlib.ph.utility.HandParameter
import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The hand appliers on a HandCam fed camera frames (and the accessory applier on a MakeupCam). The
 * SDK is set up here as a successful init leaves it; the init itself stops at the licence.
 */
@RunWith(RobolectricTestRunner::class)
class HandAppliersTest {
    private lateinit var cam: HandCam
    /**
     * The state field is private, so reflection is the only way the tests can set it.
     */
    private val state = PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }
    /**
     * 12 bytes for a 4x2 frame: one full-size plane of 8 bytes plus two quarter-size planes of 2
     * bytes each, all set to 128. The width of 4 is what the result bitmaps are checked against.
     */
    private val frame = CameraFrame(ByteArray(4 * 2 * 3 / 2) { 128.toByte() }, 4, 2, true)

    /** Every applier's apply callback in one; it hands on the bitmap it gets. */
    private class Result(private val done: (Bitmap) -> Unit) : RingVtoApplier.ApplyCallback, WatchVtoApplier.ApplyCallback,
        BraceletVtoApplier.ApplyCallback, JewelryVtoApplier.ApplyCallback, NailVtoApplier.ApplyCallback, AccessoryVtoApplier.ApplyCallback {
        override fun onSuccess(result: Bitmap) = done(result)

        // Rethrows, so an applier error surfaces in the test instead of leaving await without a
        // result.
        override fun onFailure(error: Throwable) = throw error
    }

    /**
     * Runs apply with a Result that passes the applier's bitmap out as the return value.
     */
    private fun applied(apply: (Result) -> Unit): Bitmap = await { done -> apply(Result(done)) }

    /**
     * Product and SKU ids are derived from the model path; "ring.obb" gives "product-ring.obb" and
     * "sku-ring.obb".
     */
    private fun hand(effect: PerfectEffect, obbPath: String) =
        HandParameter.builder(effect, "product-$obbPath", "sku-$obbPath").setObbPath(obbPath)

    private fun id(type: PerfectEffect, parameter: VtoSetting.Parameter) = EffectId.builder(type).setParameter(parameter).build()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = app.cacheDir.path
        PfCommons.setApplicationContext(app)
        // Done by hand because the real init stops at the licence check before it reaches this
        // state.
        state.set(null, PerfectLib.State.INITIALIZED)
        PerfectLib.handFunctionalities = HandFunctionalities(PreferenceStore.getInstance())
        PerfectLib.accessoryFunctionalities = AccessoryFunctionalities(PreferenceStore.getInstance())
        cam = await { done ->
            HandCam.create(CameraView(app), object : HandCam.CreateCallback {
                override fun onSuccess(handCam: HandCam) = done(handCam)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        // Appliers render onto the last camera frame, so setup waits until this frame has been
        // taken on the main thread.
        cam.sendCameraBuffer(frame)
        awaitMain { cam.lastFrame }
    }

    @After
    fun tearDown() = state.set(null, PerfectLib.State.RELEASED)

    @Test
    fun ringGoesOnItsFingerAndIsReportedBack() {
        val applier = await<RingVtoApplier> { done ->
            RingVtoApplier.create(cam, object : RingVtoApplier.CreateCallback {
                override fun onSuccess(applier: RingVtoApplier) = done(applier)
                override fun onFailure(error: Throwable) = throw error
            })
        }
        val ring = hand(PerfectEffect.RING, "ring.obb").setRingPosition(RingPosition.FOREFINGER).build()
        val bitmap = applied { applier.applyEffectIds(listOf(id(PerfectEffect.RING, ring)), it) }

        assertEquals(4, bitmap.width)
        assertTrue(cam.handEngineCtrl.isEnabled("RING"))
        // The ring's argument array is recorded under "ring FOREFINGER 0", and index 5 holds the
        // finger it was placed on.
        assertEquals(RingPosition.FOREFINGER, cam.handEngineCtrl.applied.getValue("ring FOREFINGER 0")[5])
        assertEquals(listOf("ring.obb"), cam.handEngineCtrl.objects.values.toList())
        val ids = await<List<EffectId>> { done ->
            applier.getEffectIds(object : RingVtoApplier.EffectIdCallback {
                override fun onSuccess(effectIdList: List<EffectId>) = done(effectIdList)
                override fun onFailure(error: Throwable) = throw error
            })
        }
        // getEffectIds reports back the finger the ring was applied to.
        assertEquals(listOf(RingPosition.FOREFINGER), ids.map { it.ringPosition })
    }

    @Test
    fun watchAndBraceletGoOnTheWristAndJewelryWearsRingAndWatchTogether() {
        val watch = await<WatchVtoApplier> { done ->
            WatchVtoApplier.create(cam, object : WatchVtoApplier.CreateCallback {
                override fun onSuccess(applier: WatchVtoApplier) = done(applier)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        // setRigidBody(true) is one of the arguments recorded for the wrist. The whole array
        // stored under "wrist 0" is pinned.
        applied { watch.applyEffectIds(listOf(id(PerfectEffect.WATCH, hand(PerfectEffect.WATCH, "watch.obb").setRigidBody(true).build())), it) }
        assertArrayEquals(arrayOf<Any>(1, true, 0f, true), cam.handEngineCtrl.applied.getValue("wrist 0"))
        assertEquals("watch.obb", cam.handEngineCtrl.objects["watch 0"])

        val bracelet = await<BraceletVtoApplier> { done ->
            BraceletVtoApplier.create(cam, object : BraceletVtoApplier.CreateCallback {
                override fun onSuccess(braceletVtoApplier: BraceletVtoApplier) = done(braceletVtoApplier)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        applied { bracelet.applyEffectIds(listOf(id(PerfectEffect.BRACELET, hand(PerfectEffect.BRACELET, "bracelet.obb").build())), it) }
        assertEquals("bracelet.obb", cam.handEngineCtrl.objects["bracelet 0"])

        val jewelry = await<JewelryVtoApplier> { done ->
            JewelryVtoApplier.create(cam, object : JewelryVtoApplier.CreateCallback {
                override fun onSuccess(vtoApplier: JewelryVtoApplier) = done(vtoApplier)
                override fun onFailure(e: Throwable) = throw e
            })
        }
        // Clearing through the jewelry applier removes every loaded model, including the watch and
        // bracelet added above.
        applied { jewelry.clearAllEffects(it) }
        assertEquals(emptyMap<String, Any>(), cam.handEngineCtrl.objects)
        applied {
            // A single jewelry call takes both a ring parameter and a watch parameter, and both
            // models end up loaded together.
            jewelry.applyEffectIds(listOf(id(PerfectEffect.JEWELRY, hand(PerfectEffect.RING, "ring.obb").build()),
                id(PerfectEffect.JEWELRY, hand(PerfectEffect.WATCH, "watch.obb").build())), it)
        }
        assertEquals(setOf("ring.obb", "watch.obb"), cam.handEngineCtrl.objects.values.toSet())
    }

    @Test
    fun theContentServersRingSkuAndJewelryLookReachTheHandEngineWithTheirModels() {
        // Unlike setUp, this test needs the content server. It is released in finally, after
        // LookHandler, even when an assertion fails.
        val server = initializedSdk()
        LookHandler.init(Configuration.ImageSource.URL)
        try {
            val ring = await<RingVtoApplier> { done ->
                RingVtoApplier.create(cam, object : RingVtoApplier.CreateCallback {
                    override fun onSuccess(applier: RingVtoApplier) = done(applier)
                    override fun onFailure(error: Throwable) = throw error
                })
            }
            // The ring is given by product and SKU guid only. Its model is downloaded from the
            // server, and the engine receives the path of the downloaded file.
            applied { ring.apply(listOf(VtoSetting.builder().setProductGuid("sku-ring-gold").setSkuGuid("item-ring-gold-1").build()), it) }
            assertEquals(listOf("ring_gold.obb"), cam.handEngineCtrl.objects.values.map { File(it as String).name })
            assertTrue(File(cam.handEngineCtrl.objects.values.single() as String).isFile)

            val jewelry = await<JewelryVtoApplier> { done ->
                JewelryVtoApplier.create(cam, object : JewelryVtoApplier.CreateCallback {
                    override fun onSuccess(vtoApplier: JewelryVtoApplier) = done(vtoApplier)
                    override fun onFailure(e: Throwable) = throw e
                })
            }
            // The callback gives null on success and the error on failure, so a failure shows up
            // in the assertion below.
            val failure = await<Throwable?> { done ->
                jewelry.apply(LookSetting("look-jewel-gold"), object : JewelryVtoApplier.DownloadAndApplyCallback {
                    override fun downloadProgress(progress: Double) = Unit
                    override fun onSuccess(result: Bitmap) = done(null)
                    override fun onFailure(e: Throwable) = done(e)
                })
            }
            assertEquals(null, failure)
            // The gold look's ring and watch models both reach the hand engine.
            assertTrue(cam.handEngineCtrl.objects.values.map { File(it as String).name }.containsAll(listOf("gold_set_ring.obb", "gold_set_watch.obb")))
        } finally {
            LookHandler.release()
            releaseSdk(server)
        }
    }

    @Test
    fun nailPolishGoesOnItsNail() {
        val applier = await<NailVtoApplier> { done ->
            NailVtoApplier.create(cam, object : NailVtoApplier.CreateCallback {
                override fun onSuccess(nailVtoApplier: NailVtoApplier) = done(nailVtoApplier)
                override fun onFailure(error: Throwable) = throw error
            })
        }
        val orange = YMKPrimitiveData.MakeupColor(0xFF8800)
        val polish = CameraObject.NailEffectPayloadBuilder().nailPosition(NailPosition.MIDDLE_FINGER).color(orange).finishType("Matte").build()
        // An intensity of 70 is what shows up later as transparency 30.
        val nail = EffectId.builder(PerfectEffect.NAIL).setNailPosition(NailPosition.MIDDLE_FINGER).setCameraObject(polish)
            .setIntensities(listOf(70)).setColors(listOf(orange)).build()
        applied { applier.applyEffectIds(listOf(nail), false, it) }

        // The finish list has one entry per nail position. Only index 2, the middle finger, is
        // enabled; its color is split into red, green and blue components and its transparency is
        // 100 minus the intensity of 70.
        val finish = cam.handEngineCtrl.nailParameters.nail_pbr_finish
        assertEquals(listOf(false, false, true, false, false), finish.map { it.is_enabled })
        assertArrayEquals(intArrayOf(0xFF, 0x88, 0), finish[2].color)
        assertEquals(30, finish[2].transparency)
    }

    @Test
    fun necklaceGoesIntoTheMakeupCamsNecklaceFilter() {
        val makeupCam = await<MakeupCam> { done ->
            MakeupCam.create(CameraView(RuntimeEnvironment.getApplication()), object : MakeupCam.CreateCallback {
                override fun onSuccess(makeupCam: MakeupCam) = done(makeupCam)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        // The MakeupCam needs its own frame before the accessory applier can render the bitmap
        // checked below.
        makeupCam.sendCameraBuffer(frame)
        awaitMain { makeupCam.lastFrame }
        val applier = await<AccessoryVtoApplier> { done ->
            AccessoryVtoApplier.create(makeupCam, object : AccessoryVtoApplier.CreateCallback {
                override fun onSuccess(applier: AccessoryVtoApplier) = done(applier)
                override fun onFailure(throwable: Throwable) = throw throwable
            })
        }
        val necklace = AccessoryParameter(AccessoryParameter.builder(PerfectEffect.NECKLACE, "p", "s").setObbPath("necklace.obb"))
        assertEquals(4, applied { applier.applyEffectIds(listOf(id(PerfectEffect.NECKLACE, necklace)), it) }.width)

        // The necklace reaches the MakeupCam's necklace filter, which is enabled and has models
        // loaded.
        val filter = makeupCam.camera.liveMakeupCtrl.necklaceFilter
        assertTrue(filter.isEnabled)
        assertNotNull(filter.necklaceModels)
    }
}
