/*
 * Robolectric shadows that make the camera2 stack deliver a known frame, and a test of PfCamera2
 * built on them. ShadowSensorImageReader records every surface an ImageReader hands out. Posting
 * to one of those surfaces makes the reader produce an image, whose planes come from
 * ShadowSensorImage. The test registers a back and a front camera, opens the front one and checks
 * what it reports. It then posts one frame and checks the bytes the preview callback receives.
 */
package com.obdevel.pfcamera

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The device's sensor in these tests: it keeps the frame readers' surfaces, so a test can post a frame to them. */
@Implements(ImageReader::class)
class ShadowSensorImageReader : ShadowImageReader() {
    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { surfaces += it }

    companion object {
        /**
         * The list lives in a companion object, so all readers and tests share it and it is never
         * cleared. Callers take the last surface, which belongs to the newest reader.
         */
        val surfaces = mutableListOf<Surface>()
    }
}

/** A posted frame's content: a 4x2 YUV_420_888 image in three planes, U and V apart. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowSensorImage : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * A pixel stride of 1 means each plane's samples are packed one after another, so U and V
     * arrive as separate planes rather than interleaved in one buffer.
     */
    private class Plane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    @Implementation
    fun getPlanes(): Array<Image.Plane> =
        arrayOf(Plane(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), 4), Plane(byteArrayOf(20, 21), 2), Plane(byteArrayOf(30, 31), 2))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSensorImageReader::class, ShadowSensorImage::class])
class PfCamera2Test {
    /**
     * Each camera gets sensor orientation 270, YUV_420_888 output sizes of 4x2 and 1280x720, and
     * autofocus modes auto and continuous-picture.
     */
    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(4, 2))
                .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).build())
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                intArrayOf(CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    @Test
    fun opensTheFrontCameraAndDeliversNv21Frames() {
        addCamera("0", CameraMetadata.LENS_FACING_BACK)
        addCamera("1", CameraMetadata.LENS_FACING_FRONT)
        val camera = PfCamera2.open(RuntimeEnvironment.getApplication(), CameraFacing.FRONT)
        assertEquals(CameraFacing.FRONT, camera.cameraInfo.facing)
        assertEquals(270, camera.cameraInfo.orientation)
        assertEquals(listOf("auto", "continuous-picture"), camera.parameters.supportedFocusModes)
        // Before any setParameters call, the preview size is 1280 wide, not the 4x2 size.
        assertEquals(1280, camera.parameters.previewSize.width)

        val frames = LinkedBlockingQueue<ByteArray>()
        camera.setPreviewCallback { data, _ -> frames.add(data) }
        camera.setPreviewTexture(SurfaceTexture(10))
        // 4x2 matches the planes that ShadowSensorImage returns.
        camera.setParameters(camera.parameters.apply { setPreviewSize(4, 2) })
        camera.startPreview()
        // Posting to the newest surface makes the reader's image available. The callback should
        // get Y as 1 to 8, then V and U alternating sample by sample: 30 with 20, then 31 with 21,
        // for the twelve bytes expected.
        ShadowSensorImageReader.surfaces.last().let { it.unlockCanvasAndPost(it.lockCanvas(null)) }

        // NV21: the Y plane, then V and U interleaved.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), frames.poll(5, TimeUnit.SECONDS))
        camera.release()
    }
}
