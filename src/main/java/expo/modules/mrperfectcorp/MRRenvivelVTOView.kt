/*
 * An Expo view that fills itself with a CameraView and, on construction, builds the try-on
 * pipeline through nested asynchronous callbacks: SDK init, then MakeupCam, then VtoApplier, then
 * opening the front camera and bundling everything into a RenvivelVTO. Detaching from the window
 * releases that bundle, and the detached flag lets a bundle that finishes building after detach be
 * released at once. Once built, the camera is given the view's size when the camera supports it, a
 * preview texture, a frame callback feeding the makeup camera and a focus mode, and the preview
 * then starts on the camera thread.
 */
package expo.modules.mrperfectcorp

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import com.renvivel.perfectlib.ApplierTarget
import com.renvivel.perfectlib.CameraView
import com.renvivel.perfectlib.MakeupCam
import com.renvivel.perfectlib.VtoApplier
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import expo.modules.mrperfectcorp.renvivel.CameraFacing
import expo.modules.mrperfectcorp.renvivel.CameraLibrary
import expo.modules.mrperfectcorp.renvivel.PfCamera

class MRRenvivelVTOView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    private val pcCameraView = CameraView(context)

    var vto: RenvivelVTO? = null

    /**
     * Set by the attach and detach callbacks and read by the creation callback to decide whether a
     * newly built vto must be discarded.
     */
    private var detached = false

    init {
        pcCameraView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )

        addView(pcCameraView)
        initVTO()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        detached = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached = true
        vto?.releaseResources()
        vto = null
    }

    private fun initVTO() {
        // Returns early when a pipeline already exists, so this view never holds two at once.
        if (vto != null) {
            logger("vto is not null")
            return
        }
        logger("initializing vto")
        val view = this;
        Renvivel.init(appContext) {
            MakeupCam.create(pcCameraView, object : MakeupCam.CreateCallback {
                override fun onSuccess(makeupCam: MakeupCam) {
                    makeupCam.onCreated()
                    makeupCam.onResumed()

                    VtoApplier.create(makeupCam as ApplierTarget,
                        object : VtoApplier.CreateCallback {
                            override fun onSuccess(vtoApplier: VtoApplier) {
                                val using_camera = PfCamera.open(
                                    context,
                                    CameraLibrary.CAMERA_1,
                                    CameraFacing.FRONT,
                                )


                                val surfaceTexture = SurfaceTexture(10)
                                vto = RenvivelVTO(context, using_camera, makeupCam, vtoApplier, surfaceTexture)
                                // If the view detached while the SDK callbacks were pending,
                                // onDetachedFromWindow found vto null and released nothing, so the
                                // new bundle is released here instead.
                                if (detached) {
                                    vto?.releaseResources()
                                    vto = null
                                    return
                                }
                                logger("vto was created")
                                val pcVTO = vto ?: return
                                val camera = pcVTO.pfCamera
                                val cameraParams = camera.parameters
                                // Asks for a preview size equal to the view's pixel size, e.g.
                                // 1080x1920 for a 1080x1920 view.
                                cameraParams.setPreviewSize(view.width, view.height)
                                // The camera refuses (throws on) a size that it does not list.
                                if (cameraParams.supportedPreviewSizes.any { it.width == view.width && it.height == view.height }) {
                                    // If that size is not listed, the edited parameters are never
                                    // applied and the camera keeps its current preview size.
                                    camera.parameters = cameraParams
                                }
                                camera.setPreviewTexture(pcVTO.surfaceTexture)
                                camera.setPreviewCallback(CameraPreviewCallback(pcVTO))
                                view.tryToSetAutoFocus(camera)
                                // The makeup camera receives the sensor orientation and view size
                                // before startPreview, and both run on the camera thread in that
                                // order, so it is configured before frames arrive.
                                pcVTO.runOnCameraThread {
                                    makeupCam.onCameraOpened(
                                        true,
                                        camera.cameraInfo.orientation,
                                        view.width,
                                        view.height
                                    )
                                    camera.startPreview()
                                }
                            }


                            // Failures are only logged; vto stays null and no camera is opened.
                            override fun onFailure(throwable: Throwable?) {
                                view.logger("error vtoApplier " + throwable)
                            }
                        })
                }

                override fun onFailure(p0: Throwable) {
                    view.logger("error " + p0)
                }
            })

        }
    }

    /**
     * Prefers continuous-picture, falls back to auto, and otherwise keeps the current mode; the
     * parameters are written back in every case.
     */
    private fun tryToSetAutoFocus(camera: PfCamera) {
        val params = camera.parameters
        val supportedFocusModes = params.supportedFocusModes

        if (supportedFocusModes.contains("continuous-picture")) {
            params.focusMode = "continuous-picture"
        } else if (supportedFocusModes.contains("auto")) {
            params.focusMode = "auto"
        }

        camera.parameters = params
    }

    private fun logger(msg: String) {
        Log.d("MRRenvivelVTOView", msg)
    }
}
