/*
 * Drives a live virtual try-on session over PerfectLib objects built elsewhere. applyEffect and
 * clearAllEffects change what the makeup camera renders, and setVerticalComparison toggles a
 * before/after split. takePhoto captures a frame, saves it as a JPEG and opens a share chooser.
 * The class starts its own HandlerThread when constructed and exposes it through
 * runOnCameraThread. releaseResources tears down the camera, then the makeup camera, and finally
 * that thread and the surface texture.
 */
package expo.modules.mrperfectcorp

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.FileProvider
import com.renvivel.perfectlib.EffectConfig
import com.renvivel.perfectlib.MakeupCam
import com.renvivel.perfectlib.VtoApplier
import com.renvivel.perfectlib.VtoSetting
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.mrperfectcorp.renvivel.PfCamera
import expo.modules.mrperfectcorp.renvivel.SaveImageUtility
import java.io.File

class RenvivelVTO(
    val context: Context,
    val pfCamera: PfCamera,
    val makeupCam: MakeupCam,
    val vtoApplier: VtoApplier,
    val surfaceTexture: SurfaceTexture?
) {
    /**
     * The thread starts as soon as the object is built, so its looper is ready for
     * runOnCameraThread; it stops only in the makeupCam release callback.
     */
    private val cameraThread = HandlerThread("CameraThread").apply {
        start()
    }
    private val cameraThreadLooper = cameraThread.looper
    private val logTag = "RenvivelVTO"

    /**
     * Applies a single SKU, identified by its guid and product guid, with the default effect
     * config; the result bitmap and any error are only logged.
     */
    fun applyEffect(vtoEffect: MrRenvivelVTOEffect) {
        Log.d(logTag, "applyEffect")
        vtoApplier.apply(
            listOf(VtoSetting.builder()
                .setSkuGuid(vtoEffect.guid)
                .setProductGuid(vtoEffect.productGuid)
                .build()),
            EffectConfig.DEFAULT,
            object : VtoApplier.ApplyCallback {
                override fun onSuccess(bitmap: Bitmap?) {
                    Log.d(logTag, "vtoApplier.apply successful")
                }

                override fun onFailure(throwable: Throwable?) {
                    Log.e(logTag, "vtoApplier.apply error $throwable")
                }
            }
        )
    }

    fun clearAllEffects() {
        vtoApplier.clearAllEffects(
            object: VtoApplier.ApplyCallback {
                override fun onSuccess(bitmap: Bitmap?) {
                    Log.d(logTag, "clearAllEffects")
                }

                override fun onFailure(throwable: Throwable?) {
                    Log.e(logTag, "clearAllEffects error $throwable")
                }
            }
        )
    }

    /**
     * Showing the comparison puts the divider at 0.5, the middle of the view; hiding it also moves
     * the divider to 1f.
     */
    fun setVerticalComparison(isVisible: Boolean) {
        makeupCam.enableComparison(isVisible)
        makeupCam.setComparisonPosition(if (isVisible) 0.5f else 1f)
    }

    /**
     * Each takePhotoParams field maps to one takePicture argument in declaration order; with the
     * defaults, all four are true.
     */
    fun takePhoto(promise: Promise, takePhotoParams: TakePhotoParams = TakePhotoParams()) {
        val error = Throwable("Ops, something went wrong")
        makeupCam.takePicture(
            takePhotoParams.isFrontCamera,
            takePhotoParams.flipForFrontCamera,
            takePhotoParams.continueCapture,
            takePhotoParams.needOriginal,
            object : MakeupCam.PictureCallback {
                override fun onPictureTaken(
                    originalPicture: Bitmap?,
                    resultPicture: Bitmap?
                ) {
                    // A null result rejects. Otherwise the promise resolves with no value before
                    // the image is saved, so the share chooser opens after JavaScript has already
                    // been answered.
                    if (resultPicture == null) {
                        promise.reject(UnexpectedException(error))
                        return
                    } else {
                        promise.resolve()
                    }

                    compressBitmap(resultPicture) {
                        // The authority must match a FileProvider declared as the package name
                        // plus .provider, or getUriForFile throws.
                        val bitmapUri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.provider",
                            it
                        )

                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "image/jpeg"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri)
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // The URI is also placed in clipData so the read-permission grant covers
                        // it.
                        shareIntent.clipData = ClipData.newRawUri("", bitmapUri)

                        val chooser = Intent.createChooser(shareIntent, "Share Your Photo")
                        // NEW_TASK is needed because context is a plain Context and may not be an
                        // Activity.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(chooser)
                    }
                }

                override fun onFailure(throwable: Throwable?) {
                    promise.reject(UnexpectedException(Throwable(throwable?.message ?: "Ops, something went wrong")))
                }
            }
        )
    }

    /**
     * Queues the runnable on the dedicated camera thread rather than running it on the caller's
     * thread.
     */
    fun runOnCameraThread(runnable: Runnable) {
        Handler(cameraThreadLooper).post(runnable)
    }

    /**
     * The camera is stopped and released before makeupCam, and the thread and texture are freed
     * only in the release callback. A camera exception is only logged and makeupCam is still
     * released; any other exception skips the remaining steps and is only logged.
     */
    fun releaseResources() {
        try {
            pfCamera.stopPreview()
            pfCamera.setPreviewCallback(null)
            pfCamera.release()
        } catch (err: Throwable) {
            Log.e(logTag, "Error on releaseResources $err")
        }
        try {
            makeupCam.onDestroyed()
            makeupCam.release {
                // quitSafely lets messages already queued on the camera thread run before its
                // looper stops.
                cameraThread.quitSafely()
                surfaceTexture?.release()
            }
            Log.d(logTag, "release completed")
        } catch (err: Throwable) {
            Log.e(logTag, "Error on releaseResources $err")
        }
    }

    /**
     * Writes the bitmap as a JPEG to SaveImageUtility's default destination and calls onCompress
     * with that file only when compressBitmap returns true; otherwise nothing is shared.
     */
    private fun compressBitmap(bitmap: Bitmap, onCompress: (file: File) -> Unit) {
        val destFile = SaveImageUtility.getDefaultDestFile("jpg")
        if (SaveImageUtility.compressBitmap(context, bitmap, destFile)) {
            onCompress(destFile!!)
        }
    }
}
