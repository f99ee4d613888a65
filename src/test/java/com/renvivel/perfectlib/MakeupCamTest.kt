/*
 * Tests MakeupCam under Robolectric with frames fed by hand rather than from a camera. setUp
 * forces PerfectLib's state to INITIALIZED by reflection, creates the cam on a new CameraView and
 * waits for its callback with awaitMain, which runs the main looper where the callbacks come back.
 * tearDown sets RELEASED again for the next test. Each test then drives one path: pictures,
 * comparison, decoder slots or release.
 */
package com.renvivel.perfectlib

import android.graphics.Bitmap
import android.graphics.Color
import com.renvivel.common.PfCommons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SDK is set up here as a successful init leaves it; the init itself stops at the licence. */
@RunWith(RobolectricTestRunner::class)
class MakeupCamTest {
    private lateinit var cam: MakeupCam
    /**
     * Reflection handle on PerfectLib's state field; set(null, ...) passes no instance, so the
     * field has to be static for these calls to work.
     */
    private val state = PerfectLib::class.java.getDeclaredField("state").apply { isAccessible = true }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Points nativeLibraryDir at the app's cache folder before MakeupCam is created.
        app.applicationInfo.nativeLibraryDir = app.cacheDir.path
        PfCommons.setApplicationContext(app)
        state.set(null, PerfectLib.State.INITIALIZED)
        var created: MakeupCam? = null
        MakeupCam.create(CameraView(app), object : MakeupCam.CreateCallback {
            override fun onSuccess(makeupCam: MakeupCam) {
                created = makeupCam
            }

            // Rethrows any create failure rather than swallowing it and leaving created null.
            override fun onFailure(throwable: Throwable) = throw throwable
        })
        cam = awaitMain { created }
    }

    @After
    fun tearDown() = state.set(null, PerfectLib.State.RELEASED)

    @Test
    fun pictureOfTheLastFrameTurnedUpright() {
        // A 4x2 gray frame, with its top-left pixel white, from a front camera at 90 degrees.
        val frame = ByteArray(4 * 2 * 3 / 2) { 128.toByte() }
        // The 4x2x3/2 = 12 bytes are 8 luma bytes, one per pixel, followed by 4 chroma bytes, so
        // byte 0 is the top-left pixel's brightness.
        frame[0] = 255.toByte()
        cam.onCameraOpened(true, 90, 4, 2)
        cam.sendCameraBuffer(CameraFrame(frame, 4, 2, true))
        awaitMain { cam.lastFrame }
        var original: Bitmap? = null
        var result: Bitmap? = null
        cam.takePicture(true, false, true, true, object : MakeupCam.PictureCallback {
            override fun onPictureTaken(originalPicture: Bitmap?, resultPicture: Bitmap?) {
                original = originalPicture
                result = resultPicture
            }

            override fun onFailure(throwable: Throwable) = throw throwable
        })
        awaitMain { result }
        // Turning by 90 degrees swaps the sides, so 4x2 becomes 2x4, and the top-left pixel (0,0)
        // moves to (height-1, 0) = (1, 0) in the upright picture.
        assertEquals(2, result!!.width)
        assertEquals(4, result!!.height)
        assertEquals(Color.WHITE, result!!.getPixel(1, 0))
        assertEquals(Color.rgb(128, 128, 128), result!!.getPixel(0, 0))
        assertEquals(2, original!!.width)
    }

    @Test
    fun noPictureBeforeAFrame() {
        var failure: Throwable? = null
        cam.takePicture(true, true, true, false, object : MakeupCam.PictureCallback {
            override fun onPictureTaken(originalPicture: Bitmap?, resultPicture: Bitmap?) = Unit

            override fun onFailure(throwable: Throwable) {
                failure = throwable
            }
        })
        awaitMain { failure }
        // With no frame sent there is no lastFrame, and takePicture reports this through onFailure
        // rather than throwing at the call.
        assertTrue(failure is IllegalStateException)
    }

    @Test
    fun comparisonOnAndOff() {
        cam.enableComparison(true)
        cam.setComparisonPosition(0.5f)
        assertTrue(cam.venus.enableComparison)
        assertEquals(0.5f, cam.comparisonPosition)
        cam.enableComparison(false)
        assertFalse(cam.venus.enableComparison)
        assertThrows(IllegalArgumentException::class.java) { cam.setComparisonPosition(1.5f) }
    }

    @Test
    fun decoderSlotsGoBackForReuse() {
        // As background changes do: an animated layer takes a slot, the next change returns it.
        repeat(20) { cam.venus.returnDecoderIndex(cam.venus.getDecoderIndex()) }
        assertEquals(0, cam.venus.getDecoderIndex())
    }

    @Test
    fun releaseStopsTheFrames() {
        var released = false
        cam.release { released = true }
        awaitMain { released.takeIf { it } }
        cam.sendCameraBuffer(CameraFrame(ByteArray(12), 4, 2, true))
        // Gives a frame that still got through time to be stored before lastFrame is checked.
        Thread.sleep(50)
        assertNull(cam.lastFrame)
    }
}
