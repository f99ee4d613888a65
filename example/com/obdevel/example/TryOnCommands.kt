package com.obdevel.example

import android.app.Application
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.obdevel.RenvivelPackage
import com.renvivel.contentserver.ContentServer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.mrperfectcorp.MrRenvivelModule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The device's front camera, as Camera2 (the React view's PfCamera2) and Camera1 (the Expo view's PfCamera1) see it. */
fun frontCamera(app: Application) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, Size(4, 2)).build())
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_AUTO))
    }
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
}

/** React Native's host activity (a FragmentActivity), started and resumed: it becomes React's current activity. */
fun ReactHost.startFragmentActivity(): FragmentActivity =
    Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also { resume(it) }

/** Runs the main looper (where the SDK's callbacks come) until [done], for up to [seconds]. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return done()
}

/** What the app logged under [tags] since the last call: tag, message and error. */
fun logged(vararg tags: String): List<String> = ShadowLog.getLogs().filter { it.tag in tags }
    .map { "${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "") }.also { ShadowLog.clear() }

/** An Expo promise: what the module settled it with. */
class ExpoPromise : Promise {
    var settled = false
    var value: Any? = null
    var rejected: CodedException? = null
    override fun resolve(value: Any?) { settled = true; this.value = toJs(value) }
    override fun reject(exception: CodedException) { settled = true; rejected = exception }
    override fun toString() = if (!settled) "not settled" else rejected?.let { "rejected ${it.code}: ${it.message}" } ?: "resolved $value"
}

/**
 * The try-on views: React Native's RenvivelView (RenvivelPackage) and the Expo module MrRenvivel's
 * VTO view, in a host activity with a front camera. The SDK's init is refused by its licence check
 * (the content server's stand-in), which the views log; commands print what the views did.
 */
fun tryOnCommands(app: Application, react: ReactHost): Map<String, (List<String>) -> Any?> {
    val tag = 11
    val expo = ExpoHost(react)
    val activity by lazy {
        // The content server's stand-in, unless the init command started it already.
        runCatching { ContentServer.start() }
        frontCamera(app)
        react.add(RenvivelPackage())
        expo.add(MrRenvivelModule())
        react.startFragmentActivity()
    }
    val content by lazy { activity.requireViewById<ViewGroup>(android.R.id.content) }
    var vtoView: View? = null
    fun renvivel(seconds: Int = 2, run: () -> Unit): List<Any?> {
        val before = react.viewEvents().size
        val failure = runCatching(run).exceptionOrNull()
        idleUntil(seconds) { react.viewEvents().size > before || ShadowLog.getLogsForTag("RenvivelView").any { "failed" in it.msg } }
        return listOfNotNull(failure?.let { "failed: $it" }) + react.viewEvents().drop(before) + logged("RenvivelView", "RenvivelViewFragment")
    }
    fun mrRenvivel(seconds: Int, run: (ExpoPromise) -> Unit): List<Any?> {
        val promise = ExpoPromise()
        run(promise)
        idleUntil(seconds) { promise.settled }
        return listOf(promise) + logged("Renvivel", "RenvivelVTO", "MRRenvivelVTOView")
    }
    return mapOf(
        // renvivel-create: JS mounts RenvivelView and sends create (SDK init, MakeupCam, VtoApplier, fragment, onCreated)
        "renvivel-create" to { _ ->
            react.createView("RenvivelView", tag, content)
            renvivel(20) { react.command(tag, "create", tag) }
        },
        // renvivel-apply <skuGuid> [productGuid]: applyEffect with the SKU (and product) GUID
        "renvivel-apply" to { w ->
            val product = JavaOnlyMap().apply { putString("guid", w[0]); w.getOrNull(1)?.let { putString("productGuid", it) } }
            renvivel { react.command(tag, "applyEffect", product) }
        },
        // renvivel-clear: applyEffect(null) clears the effects
        "renvivel-clear" to { _ -> renvivel { react.command(tag, "applyEffect", null) } },
        // renvivel-photo: takePhoto (a JPEG saved, the share chooser offered)
        "renvivel-photo" to { _ ->
            renvivel { react.command(tag, "takePhoto") } + listOfNotNull(shadowOf(activity).nextStartedActivity?.let { "started: ${it.action}" })
        },
        // renvivel-unmount: unMount releases the camera and removes the fragment
        "renvivel-unmount" to { _ -> renvivel { react.command(tag, "unMount") } },
        // renvivel-compare true|false: the prop compareIndicator
        "renvivel-compare" to { w -> renvivel { react.setProp(tag, "compareIndicator", w[0].toBoolean()) } },
        // mrrenvivel-products: JS calls MrRenvivel.getProducts (init, SKU sync, the hair colour products)
        "mrrenvivel-products" to { _ -> activity; mrRenvivel(20) { expo.call("MrRenvivel", "getProducts", it) } },
        // mrrenvivel-view: the Expo host mounts the VTO view (init, MakeupCam, VtoApplier, camera preview)
        "mrrenvivel-view" to { _ ->
            vtoView = expo.createView("MrRenvivel", content)
            idleUntil(20) { ShadowLog.getLogsForTag("Renvivel").isNotEmpty() || ShadowLog.getLogsForTag("MRRenvivelVTOView").size > 1 }
            logged("Renvivel", "RenvivelVTO", "MRRenvivelVTOView")
        },
        // mrrenvivel-effect [guid productGuid]: the prop effect (none clears)
        "mrrenvivel-effect" to { w ->
            val effect = if (w.isEmpty()) null else mapOf("guid" to w[0], "productGuid" to w.getOrElse(1) { "" })
            expo.setProp("MrRenvivel", vtoView!!, "effect", effect)
            idleUntil(2) { false }
            logged("RenvivelVTO")
        },
        // mrrenvivel-divider true|false: the prop isVerticalDividerVisible
        "mrrenvivel-divider" to { w -> expo.setProp("MrRenvivel", vtoView!!, "isVerticalDividerVisible", w[0].toBoolean()); "set" },
        // mrrenvivel-photo: JS calls the view's takePhoto
        "mrrenvivel-photo" to { _ ->
            mrRenvivel(5) { expo.callView("MrRenvivel", vtoView!!, "takePhoto", it) } +
                listOfNotNull(shadowOf(activity).nextStartedActivity?.let { "started: ${it.action}" })
        },
    )
}
