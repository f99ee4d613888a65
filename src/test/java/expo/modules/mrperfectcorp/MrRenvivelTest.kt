/*
 * Tests the Expo MrRenvivel module and its try-on view against a content server on a free port.
 * Most tests initialise the SDK against that server, add the module, and then call functions or
 * set view props. They wait with idleUntil for the results, which come asynchronously. Outcomes
 * are read from promises, from the applier's effect ids, from a private MakeupCam field or from
 * the lines the try-on logs. tearDown undoes a test in reverse: first the SDK, then what it
 * stored, then the server.
 */
package expo.modules.mrperfectcorp

import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.obdevel.example.ExpoHost
import com.obdevel.example.ExpoPromise
import com.obdevel.example.ReactHost
import com.obdevel.example.idleUntil
import com.obdevel.example.startFragmentActivity
import com.obdevel.forgetTestStorage
import com.obdevel.initializedSdk
import com.obdevel.releasedSdk
import com.obdevel.sharedJpeg
import com.obdevel.tryOnDevice
import com.renvivel.contentserver.ContentServer
import com.renvivel.perfectlib.EffectId
import com.renvivel.perfectlib.MakeupCam
import com.renvivel.perfectlib.VtoApplier
import expo.modules.mrperfectcorp.renvivel.PfCamera1
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Expo's MrRenvivel module and its VTO view in a host activity with a front camera, the content server's stand-in running. */
@RunWith(RobolectricTestRunner::class)
class MrRenvivelTest {
    private val react = ReactHost(RuntimeEnvironment.getApplication())
    private val expo = ExpoHost(react)
    // A free port: other runs on this machine may hold the stand-in's own.
    private val server = ContentServer(File("../stubs/com/renvivel/contentserver/data"), 0)
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        tryOnDevice()
        activity = react.startFragmentActivity()
    }

    @After
    fun tearDown() {
        releasedSdk()
        forgetTestStorage()
        server.stop()
    }

    /**
     * Passes a new promise as the call's argument and returns it so the test can wait for it to
     * settle.
     */
    private fun getProducts() = ExpoPromise().also { expo.call("MrRenvivel", "getProducts", it) }

    /**
     * The SDK is initialised before the module is added and the view created; the view is returned
     * only once its try-on object is set, failing the test if it never is.
     */
    private fun vtoView(): MRRenvivelVTOView {
        initializedSdk(server)
        expo.add(MrRenvivelModule())
        val view = expo.createView("MrRenvivel", activity.requireViewById(android.R.id.content)) as MRRenvivelVTOView
        assertTrue(idleUntil { view.vto != null })
        return view
    }

    /**
     * Reads the applied effects through the asynchronous callback and waits for it, giving product
     * and SKU guid pairs; a failure is rethrown.
     */
    private fun effectIds(applier: VtoApplier): List<Pair<String, String>> {
        var ids: List<EffectId>? = null
        applier.getEffectIds(object : VtoApplier.EffectIdCallback {
            override fun onSuccess(effectIds: List<EffectId>) { ids = effectIds }
            override fun onFailure(throwable: Throwable?) = throw throwable!!
        })
        idleUntil { ids != null }
        return ids!!.map { it.productGuid to it.skuGuid }
    }

    /** What the VTO logged first that starts with [start] (its callbacks only log), waiting for it. */
    private fun logged(start: String): String? {
        // Waits for a matching line and then returns the first; if none came, the result is null.
        idleUntil { ShadowLog.getLogsForTag("RenvivelVTO").any { it.msg.startsWith(start) } }
        return ShadowLog.getLogsForTag("RenvivelVTO").firstOrNull { it.msg.startsWith(start) }?.msg
    }

    @Test
    fun getProductsRefusedByTheLicence() {
        // The SDK's config asset names the stand-in's own port (unless another run holds it, whose stand-in refuses alike).
        val ownPort = runCatching { ContentServer.start() }.getOrNull()
        try {
            expo.add(MrRenvivelModule())
            val promise = getProducts()
            assertTrue(idleUntil { promise.settled })
            // Without initialising against the free-port server, getProducts goes to the port in
            // the config asset and is refused; the licence failure is the rejection's cause.
            assertEquals("AuthorizationFailedException", promise.rejected!!.cause!!.javaClass.simpleName)
        } finally {
            ownPort?.stop()
        }
    }

    @Test
    fun getProductsGivesTheHairColourProductsAsAFlatList() {
        // Initialised against the free-port server, the call is expected to resolve without a
        // rejection.
        initializedSdk(server)
        expo.add(MrRenvivelModule())
        val promise = getProducts()
        assertTrue(idleUntil { promise.settled })
        assertEquals(null, promise.rejected?.cause)
        // The hair colour SKU comes back as one flat entry whose productGuid is the SKU guid and
        // whose guid is the item guid.
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("sku-hair-brown" to "item-hair-brown-1"), (promise.value as List<Map<String, Any?>>).map { it["productGuid"] to it["guid"] })
    }

    @Test
    fun effectAppliedAndCleared() {
        val view = vtoView()
        // Applying is seen only in the log line and then confirmed through the applier's effect
        // ids.
        expo.setProp("MrRenvivel", view, "effect", mapOf("guid" to "item-lip-pink-1", "productGuid" to "sku-lip-pink"))
        assertEquals("vtoApplier.apply successful", logged("vtoApplier.apply"))
        assertEquals(listOf("sku-lip-pink" to "item-lip-pink-1"), effectIds(view.vto!!.vtoApplier))
        // A null effect clears every effect, so the applier then reports none.
        expo.setProp("MrRenvivel", view, "effect", null)
        assertEquals("clearAllEffects", logged("clearAllEffects"))
        assertEquals(emptyList<Any>(), effectIds(view.vto!!.vtoApplier))
    }

    @Test
    fun verticalDividerShownAndHidden() {
        val view = vtoView()
        // comparisonPosition is private, so it is read by reflection.
        val position = MakeupCam::class.java.getDeclaredField("comparisonPosition").apply { isAccessible = true }
        expo.setProp("MrRenvivel", view, "isVerticalDividerVisible", true)
        // Showing the divider puts the comparison at the middle, 0.5; hiding it moves it to 1.
        assertEquals(0.5f, position.get(view.vto!!.makeupCam))
        expo.setProp("MrRenvivel", view, "isVerticalDividerVisible", false)
        assertEquals(1f, position.get(view.vto!!.makeupCam))
    }

    @Test
    fun aViewRemovedBeforeItsTryOnIsReadyReleasesIt() {
        initializedSdk(server)
        expo.add(MrRenvivelModule())
        val view = expo.createView("MrRenvivel", activity.requireViewById(android.R.id.content)) as MRRenvivelVTOView
        // The view is removed right after it is created, while its try-on may still be starting.
        activity.requireViewById<ViewGroup>(android.R.id.content).removeView(view)
        // The try-on is still released, which logs this line and leaves vto null.
        assertTrue(idleUntil { ShadowLog.getLogsForTag("RenvivelVTO").any { it.msg == "release completed" } })
        assertEquals(null, view.vto)
    }

    @Test
    fun takePhotoSharesAJpeg() {
        val view = vtoView()
        // The camera delivers a frame of its preview size.
        val camera = PfCamera1::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(view.vto!!.pfCamera) as Camera
        val size = camera.parameters.previewSize
        // Camera1 previews default to NV21, 12 bits a pixel, so a frame is width × height × 3 / 2
        // bytes: for example 640 × 480 gives 460,800.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
        Thread.sleep(200)
        val promise = ExpoPromise().also { expo.callView("MrRenvivel", view, "takePhoto", it) }
        // Waits both for the promise and for the activity that shares the photo to be started.
        assertTrue(idleUntil { promise.settled && shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals("resolved null", promise.toString())
        // The shared bytes must begin with FF D8, the start-of-image marker every JPEG opens with.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), sharedJpeg(activity).copyOf(2))
    }

    @Test
    fun takePhotoRejectedWithoutATryOn() {
        // Without initialising the SDK the view never gets a try-on, so takePhoto rejects at once
        // with the generic error.
        expo.add(MrRenvivelModule())
        val view: View = expo.createView("MrRenvivel", activity.requireViewById(android.R.id.content))
        val promise = ExpoPromise().also { expo.callView("MrRenvivel", view, "takePhoto", it) }
        assertEquals("rejected ERR_UNEXPECTED: Ops, something went wrong", promise.toString())
    }
}
