/*
 * Applies makeup effects through MakeupCam and checks what reaches BaseVenus and the live filter.
 * setUp stores a template with lipstick and blush color sets, palettes and a blush mask. It then
 * builds a camera whose runOnGLThread runs each task immediately on the caller, so the get() on
 * applyConfiguration's result returns after the work is done. The tests apply single effects or a
 * look through the builders, read the arguments kept by venus and filter under a call signature,
 * and check feature flags and live settings. Applying an empty look turns the earlier effects off.
 */
package com.renvivel.perfectlib.makeupcam.camera

import android.graphics.Bitmap
import android.graphics.Color
import com.cyberlink.clgpuimage.GPUImageRenderer
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter.MakeupLiveFeatures
import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveLipStickFilter.LipStickProfile
import com.renvivel.common.PfCommons
import com.renvivel.perfectlib.core.ApplyEffectParams
import com.renvivel.perfectlib.core.BaseVenus
import com.renvivel.perfectlib.makeupcam.template.ColorInfo
import com.renvivel.perfectlib.makeupcam.template.EffectInfo
import com.renvivel.perfectlib.ph.template.ColorSetRecord
import com.renvivel.perfectlib.ph.template.MaskInfo
import com.renvivel.perfectlib.ph.template.TemplateUtils
import com.renvivel.perfectlib.ymk.model.BeautyMode
import com.renvivel.perfectlib.ymk.model.ItemSubType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApplyEffectCtrlTest {
    private lateinit var venus: BaseVenus
    private lateinit var filter: CLMakeupLiveFilter
    private lateinit var camera: MakeupCam

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = app.cacheDir.path
        PfCommons.setApplicationContext(app)
        // An 8x8 PNG is written to disk because the blush MaskInfo refers to a mask file by path.
        val mask = File(app.cacheDir, "blush_mask.png")
        mask.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val template = TemplateUtils.TemplateResult()
        // C81E3C with intensity 70 is expected to reach the engine as 200, 30, 60, with 70 passed
        // alongside it.
        template.data.colorInfos += ColorInfo("lip_colors", "lipstick", "C81E3C", "70", "download", "", "", "")
        template.data.colorInfos += ColorInfo("blush_colors", "blush", "F07882", "40", "download", "", "", "")
        // Each palette names its color set by the first ColorInfo argument, lip_colors or
        // blush_colors.
        template.data.colorSetRecords += ColorSetRecord("lip_palette", "lip_colors", 1, "", "", "download", 1f, true, "", "lipstick", "", "", "")
        template.data.colorSetRecords += ColorSetRecord("blush_palette", "blush_colors", 1, "", "", "download", 1f, true, "", "blush", "", "", "")
        template.data.maskInfos += MaskInfo("blush_round", "blush_mask", listOf(mask.path), "{\"modelanchorlefttop\": \"5,6\"}",
            emptyList(), "", emptyList(), emptyList(), 0)
        // The template is stored once here, so that getPaletteColors can find both palettes by
        // guid in every test.
        TemplateUtils.insertTemplate(template)
        venus = BaseVenus()
        filter = GPUImageFilterBuilder.createFilter(1280, 720)
        val params = ApplyEffectParams().apply { enableMakeup = true }
        camera = object : MakeupCam(venus, GPUImageRenderer(), filter, params, false, null) {
            override fun runOnGLThread(task: Runnable) = task.run()
        }
    }

    /**
     * Reads the palette's colors from the live settings, builds a configuration from the mode,
     * pattern, palette, colors and payload, and waits on the returned future.
     */
    private fun apply(mode: BeautyMode, patternId: String, paletteId: String, payload: Any) {
        val ctrl = camera.applyEffectCtrl
        val colors = camera.liveMakeupCtrl.liveSettingCtrl.getPaletteColors(paletteId)
        camera.applyConfiguration(ctrl.builder(mode).patternId(patternId).paletteId(paletteId).colors(colors).payload(payload).build()).get()
    }

    private fun lipstickPayload() =
        LipstickPayload(YMKPrimitiveData.LipstickStyle(YMKPrimitiveData.LipstickStyle.Style.FULL, 50, 30), 60, null, 0, 0, 0, null, null)

    private fun applyLipstick() = apply(BeautyMode.LIP_STICK, "lip_gloss", "lip_palette", lipstickPayload())

    /**
     * The blush payload repeats the same pattern and palette in its own setting, together with the
     * palette's colors.
     */
    private fun applyBlush() = apply(BeautyMode.BLUSH, "blush_round", "blush_palette",
        BlushPayload(listOf(BlushPayload.Setting("blush_round", "blush_palette", "", 0, 0,
            camera.liveMakeupCtrl.liveSettingCtrl.getPaletteColors("blush_palette")))))

    @Test
    fun lipstickReachesTheEngineWithItsTemplateColor() {
        applyLipstick()

        // The kept arguments are indexed by parameter position: index 1 holds the template
        // intensity and index 3 holds the profile array.
        val call = venus.getKept("SetClassicLipstick(BlendMode,int,int,LipStickProfile[],boolean,int,int,UIShimmer,int,int,int,int,int)")
        assertEquals(70, call[1])
        val profile = (call[3] as Array<*>)[0] as LipStickProfile
        assertEquals(listOf(200, 30, 60), listOf(profile.red, profile.green, profile.blue))
        assertTrue(filter.isFeatureEnabled(MakeupLiveFeatures.LIPSTICK))
        // The live settings hold the same color as a packed int.
        assertEquals(Color.rgb(200, 30, 60), camera.liveMakeupCtrl.liveSettingCtrl.getMakeupColors(BeautyMode.LIP_STICK)[0].color)
    }

    @Test
    fun aLooksLipstickEffectReachesTheEngine() {
        val colors = camera.liveMakeupCtrl.liveSettingCtrl.getPaletteColors("lip_palette")
        val effect = YMKPrimitiveData.Effect(BeautyMode.LIP_STICK, "lip_gloss", "lip_palette", colors, 0, 0, EffectInfo.Extras.fromJSON("{}"))
        val look = YMKPrimitiveData.Look("look", 1f, YMKPrimitiveData.SourceType.DOWNLOAD, listOf(effect))

        // The look builder takes one lambda that supplies the payload and one that supplies the
        // SKU ids. Both are filled with fixed values here.
        camera.applyConfiguration(camera.applyEffectCtrl.builder(look, { lipstickPayload() },
            { ApplyEffectCtrl.SkuIdGetter.Ids("", "", "", ItemSubType.NONE) }).build()).get()

        val call = venus.getKept("SetClassicLipstick(BlendMode,int,int,LipStickProfile[],boolean,int,int,UIShimmer,int,int,int,int,int)")
        assertEquals(70, call[1])
        assertEquals(200, ((call[3] as Array<*>)[0] as LipStickProfile).red)
    }

    @Test
    fun blushReachesTheFilterWithItsTemplateColor() {
        applyBlush()

        // The single-letter filter calls are matched by their argument lists. Their kept arguments
        // hold Color.rgb(240, 120, 130), which is F07882 from setUp, and 40, the blush intensity
        // as a float.
        assertArrayEquals(arrayOf<Any>(Color.rgb(240, 120, 130), 0, -1), filter.getKept("b(int,int,int)"))
        assertArrayEquals(arrayOf<Any>(40f, 0, -1), filter.getKept("a(float,int,int)"))
        assertTrue(filter.isFeatureEnabled(MakeupLiveFeatures.BLUSH3DV2_LAYER1))
    }

    @Test
    fun aLookIsValidWhenItsOwnEffectsPrepared() {
        val colors = camera.liveMakeupCtrl.liveSettingCtrl.getPaletteColors("lip_palette")
        val effect = YMKPrimitiveData.Effect(BeautyMode.LIP_STICK, "lip_gloss", "lip_palette", colors, 0, 0, EffectInfo.Extras.fromJSON("{}"))
        val look = YMKPrimitiveData.Look("look", 1f, YMKPrimitiveData.SourceType.DOWNLOAD, listOf(effect))

        // A built configuration reports itself valid without being applied.
        assertTrue(camera.applyEffectCtrl.builder(look, { lipstickPayload() },
            { ApplyEffectCtrl.SkuIdGetter.Ids("", "", "", ItemSubType.NONE) }).build().isValid)
    }

    @Test
    fun clearingEffectsTurnsThemOff() {
        applyLipstick()
        applyBlush()
        val ctrl = camera.applyEffectCtrl
        val empty = YMKPrimitiveData.Look("none", 1f, YMKPrimitiveData.SourceType.DEFAULT, emptyList())

        // The empty look has no effects and both getters return null, yet applying it turns off
        // the lipstick, the blush feature and the blush live setting.
        camera.applyConfiguration(ctrl.builder(empty, { null }, { null }).build()).get()

        assertFalse(filter.isFeatureEnabled(MakeupLiveFeatures.LIPSTICK))
        assertFalse(filter.isFeatureEnabled(MakeupLiveFeatures.BLUSH3DV2_LAYER1))
        assertFalse(camera.liveMakeupCtrl.liveSettingCtrl.isEnabled(BeautyMode.BLUSH))
    }
}
