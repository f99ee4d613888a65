/*
 * Runs LookMetadata's parser over look metadata JSON on a worker thread and checks the
 * TemplateBuilder it yields: the look types, the SKU guids and the color infos gathered per color
 * set. The second test checks that an effect without effect_type is still accepted and that a
 * level_color value padded with spaces yields the color C8102E.
 */
package com.renvivel.perfectlib.ph.database.ymk.makeup

import com.renvivel.perfectlib.database.freshDatabase
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LookTemplateTest {
    @Test
    fun lookTemplateGivesItsLookTypeSkuAndLipstickColors() {
        freshDatabase()
        // The arrays are matched by position: the two colors pair with the two intensities, giving
        // C8102E with 80 and A50021 with 60.
        val effect = """{"effect_type": ["lipstick"], "palette_guid": ["palette-lip-red"], "sku_guid": ["sku-lip-red"],
            "colors": [{"color": [{"attr_guid": "", "inner_text": "C8102E"}, {"attr_guid": "", "inner_text": "A50021"}]}],
            "color_intensities": [{"color_intensity": ["80", "60"]}]}"""
        val metadata = LookMetadata(JSONObject("""{"guid": "look-day", "content": {"makeup": {"attr_version": "3",
            "presets": [{"preset": [{"attr_guid": "look-day", "attr_look_type": "makeup", "effect": [$effect]}]}]}}}"""))
        // The parser runs on a worker thread, as the look download does.
        val builder = Executors.newSingleThreadExecutor().submit<Any> {
            // toProcessData returns a future, and get() waits for it. The outer submit is typed
            // Any, so its result is cast to TemplateBuilder.
            metadata.parser.toProcessData(metadata, YMKPrimitiveData.SourceType.DOWNLOAD).get()
        }.get() as com.renvivel.perfectlib.ph.template.TemplateUtils.TemplateBuilder

        assertEquals(listOf("look-day"), builder.lookTypes.map { it.guid })
        assertEquals(setOf("sku-lip-red"), builder.skuGuids)
        // Only one effect has colors here, so the builder holds exactly one color set.
        val colors = builder.colorInfosBySet.values.single()
        assertEquals(listOf("C8102E" to "80", "A50021" to "60"), colors.map { it.color to it.intensity })
    }

    @Test
    fun lookTemplateTakesAnUntypedEffectAndLevelColorsWithSpaces() {
        freshDatabase()
        // The first effect has only a palette guid. The lipstick effect comes second, so its
        // colors are read from the last set.
        val effects = """{"palette_guid": ["palette-plain"]}, {"effect_type": ["lipstick"], "palette_guid": ["palette-lip-level"],
            "colors": [{"level_color": [" 5032FFC8102E "]}]}"""
        val metadata = LookMetadata(JSONObject("""{"guid": "look-night", "content": {"makeup": {"attr_version": "3",
            "presets": [{"preset": [{"attr_guid": "look-night", "attr_look_type": "makeup", "effect": [$effects]}]}]}}}"""))
        val builder = Executors.newSingleThreadExecutor().submit<Any> {
            metadata.parser.toProcessData(metadata, YMKPrimitiveData.SourceType.DOWNLOAD).get()
        }.get() as com.renvivel.perfectlib.ph.template.TemplateUtils.TemplateBuilder

        // The padded level string " 5032FFC8102E " yields the color C8102E.
        assertEquals(listOf("C8102E"), builder.colorInfosBySet.values.last().map { it.color })
    }
}
