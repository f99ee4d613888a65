/*
 * Forwards each camera preview frame to the makeup camera as a CameraFrame, posting every send
 * onto a private background HandlerThread rather than doing it inside the camera callback. A flag
 * marks only the first frame seen after construction as first, and frames whose preview size
 * cannot be read are dropped.
 */
package expo.modules.mrperfectcorp

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.renvivel.perfectlib.CameraFrame
import expo.modules.mrperfectcorp.renvivel.PfCamera

internal class CameraPreviewCallback(private val vto: RenvivelVTO) :
    PfCamera.PreviewCallback {

    private val thread = HandlerThread("CameraPreviewCallbackThread").apply { start() }
    private val looper = thread.looper

    private var isFirstFrame = true

    override fun onPreviewFrame(data: ByteArray, camera: PfCamera) {
        val previewSize = getCameraPreviewSizeSafely(camera) ?: return
        // Captured before posting because the flag is cleared below on this thread, while the
        // posted lambda runs later.
        val firstFrame = isFirstFrame

        // Frames are handed to the makeup camera on a dedicated background thread
        Handler(looper).post {
            vto.makeupCam.sendCameraBuffer(
                CameraFrame(
                    data,
                    previewSize.width,
                    previewSize.height,
                    firstFrame,
                )
            )
        }
        isFirstFrame = false
    }

    /**
     * Any Throwable thrown while reading the parameters yields null, which makes onPreviewFrame
     * skip that frame.
     */
    private fun getCameraPreviewSizeSafely(camera: PfCamera) = try {
        camera.parameters.previewSize
    } catch (e: Throwable) {
        null
    }
}
