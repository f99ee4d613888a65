/*
 * Builds one makeup camera on first use and shares it between two commands that apply a
 * configuration and wait for it to finish. The lipstick command turns a hex colour and an
 * intensity into a colour, payload and lipstick configuration. The clear command applies an empty
 * look instead. After either one, shown() reads the lipstick call the engine kept and whether the
 * filter's lipstick feature is on.
 */
package com.obdevel.example

import android.app.Application
import android.graphics.Color
import com.cyberlink.clgpuimage.GPUImageRenderer
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter.MakeupLiveFeatures
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveLipStickFilter.LipStickProfile
import com.renvivel.common.PfCommons
import com.renvivel.perfectlib.core.ApplyEffectParams
import com.renvivel.perfectlib.core.BaseVenus
import com.renvivel.perfectlib.makeupcam.camera.GPUImageFilterBuilder
import com.renvivel.perfectlib.makeupcam.camera.LipstickPayload
import com.renvivel.perfectlib.makeupcam.camera.MakeupCam
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import com.renvivel.perfectlib.ymk.model.BeautyMode

/**
 * The try-on SDK's live camera (its engine and renderer are stand-ins): `lipstick <RRGGBB>
 * <intensity>` applies a lipstick through ApplyEffectCtrl, `makeup-clear` applies a look without
 * effects; each prints what the engine and the filter were given.
 */
fun makeupCommands(app: Application): Map<String, (List<String>) -> Any?> {
    // Lazy, so the first command builds the camera and both commands share it; the native library
    // directory and PfCommons' context are set before MakeupCam is constructed.
    val camera by lazy {
        app.applicationInfo.nativeLibraryDir = app.cacheDir.path
        PfCommons.setApplicationContext(app)
        object : MakeupCam(BaseVenus(), GPUImageRenderer(), GPUImageFilterBuilder.createFilter(1280, 720),
            ApplyEffectParams().apply { enableMakeup = true }, false, null) {
            // Runs each GL task at once on the caller's thread instead of queuing it.
            override fun runOnGLThread(task: Runnable) = task.run()
        }
    }
    fun shown(): String {
        // Null when no lipstick call was kept; otherwise its arguments, where index 1 is the
        // intensity and index 3 the profile array.
        val call = camera.liveMakeupCtrl.baseVenus.getKept(
            "SetClassicLipstick(BlendMode,int,int,LipStickProfile[],boolean,int,int,UIShimmer,int,int,int,int,int)")
        val lipstick = call?.let {
            val profile = (it[3] as Array<*>)[0] as LipStickProfile
            "engine lipstick rgb(${profile.red}, ${profile.green}, ${profile.blue}) intensity ${it[1]}"
        } ?: "engine lipstick none"
        return "$lipstick; filter lipstick on: ${camera.liveMakeupCtrl.filter.isFeatureEnabled(MakeupLiveFeatures.LIPSTICK)}"
    }
    return mapOf(
        "lipstick" to { words ->
            val color = YMKPrimitiveData.MakeupColor(Color.parseColor("#" + words[0]))
            // For example, "lipstick FF0000 80" gives parseColor("#FF0000") and intensity 80; a
            // word that isn't a number throws here.
            color.intensity = words[1].toInt()
            val payload = LipstickPayload(YMKPrimitiveData.LipstickStyle(YMKPrimitiveData.LipstickStyle.Style.FULL, 50, 30),
                color.intensity, null, 0, 0, 0, null, null)
            val ctrl = camera.applyEffectCtrl
            // get() blocks until the configuration is applied, so shown() reads the result.
            camera.applyConfiguration(ctrl.builder(BeautyMode.LIP_STICK).patternId("lipstick").paletteId("")
                .colors(listOf(color)).payload(payload).build()).get()
            shown()
        },
        "makeup-clear" to { _ ->
            val none = YMKPrimitiveData.Look("none", 1f, YMKPrimitiveData.SourceType.DEFAULT, emptyList())
            camera.applyConfiguration(camera.applyEffectCtrl.builder(none, { null }, { null }).build()).get()
            shown()
        },
    )
}
