/*
 * Saves a lipstick SKU's template records through TemplateUtils.saveResult and reads them back as
 * palette, pattern, intensity and mask settings. Saving the same records twice still gives the
 * same readings. Ids that were never saved read back as null, an empty list or -1.
 * TemplateWorkarounds.updateColors fills intensities from a given list, keeping a color's own
 * value where the list gives -1 and using a default for colors beyond the list.
 */
package com.renvivel.perfectlib.ph.template

import android.graphics.Color
import android.graphics.Point
import com.renvivel.common.PfCommons
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import com.renvivel.perfectlib.makeupcam.template.ColorInfo
import com.renvivel.perfectlib.makeupcam.template.TemplateWorkarounds
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternPaletteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TemplateStoreTest {
    @Before
    fun setUp() {
        PfCommons.setApplicationContext(RuntimeEnvironment.getApplication())
    }

    /** The records of a lipstick SKU's template: a palette of two colors, its pattern and mask. */
    private fun saveLipstickSku() {
        val data = TemplateUtils.TemplateBuilder()
        data.colorSetRecords.add(ColorSetRecord("lip_red", "lip_red_colors", 2, "", "", "SKU", 9f, false, "sku_lip", "lipstick", "", "", "{}"))
        data.colorInfos.add(ColorInfo("lip_red_colors", "lipstick", "C81E3C", "70", "SKU", "{}", "", ""))
        // This color has an empty intensity, and it reads back with the default intensity of a new
        // MakeupColor.
        data.colorInfos.add(ColorInfo("lip_red_colors", "lipstick", "FF8800", "", "SKU", "{}", "", ""))
        // The ombre range "0.5" and width "3" read back as 0.5f and 3, and "REAL_3D" becomes the
        // texture-supported mode.
        data.patternEntries.add(PatternEntry("lip_matte", "lipstick", "", listOf("-_-"), "SKU", "EDIT", 9f, false, "sku_lip",
            PatternEntry.Extra.Builder().setOmbreRange("0.5").setWidthEnlarge("3").build(), "", "", "REAL_3D", "", 0))
        // The intensity string "60, 40" reads back as [60, 40] and "5" as the radius intensity.
        // The empty field after it reads as -1 for the secondary intensity.
        data.patternInfos["lip_matte"] = mutableListOf(PatternPaletteInfo("lip_matte", "lip_red", "SKU", 2, "60, 40", "5", "", PatternPaletteInfo.EMPTY))
        // The mask JSON gives position UPPER and the anchor "5,6", which reads back as Point(5,
        // 6).
        data.maskInfos.add(MaskInfo("lip_matte", "1", listOf("/masks/lip.png"), "{\"position\":\"upper\",\"modelanchorlefttop\":\"5,6\"}",
            emptyList(), "", emptyList(), emptyList(), 0))
        TemplateUtils.saveResult(TemplateUtils.TemplateResult(data))
    }

    @Test
    fun savedSkuTemplateReadsBackAsEffectSettings() {
        saveLipstickSku()
        saveLipstickSku() // a template downloaded again replaces its records

        val palette = TemplateUtils.getPalette("lip_red")!!
        // The stored hex values come back as packed colors: C81E3C is rgb(200, 30, 60) and FF8800
        // is rgb(255, 136, 0).
        assertEquals(listOf(Color.rgb(200, 30, 60), Color.rgb(255, 136, 0)), palette.colors.map { it.color })
        assertEquals(70, palette.colors[0].intensity)
        assertEquals(YMKPrimitiveData.MakeupColor(0).intensity, palette.colors[1].intensity)
        // findPalette is given the SKU guid from the color set record and returns the palette
        // guid.
        assertEquals("lip_red", TemplateUtils.findPalette("sku_lip")!!.paletteGUID)
        // Called with the palette guid, getColorsBySkuGuid returns the hex strings as they were
        // stored.
        assertEquals(listOf("C81E3C", "FF8800"), TemplateUtils.getColorsBySkuGuid("lip_red"))

        val pattern = TemplateUtils.getPattern("lip_matte")!!
        assertEquals(YMKPrimitiveData.TextureSupportedMode.REAL_3D, pattern.textureSupportedMode)
        assertEquals(0.5f, pattern.ombreRange, 0f)
        assertEquals(3, pattern.widthEnlarge)
        assertEquals(listOf(60, 40), TemplateUtils.getIntensities("lip_matte", "lip_red"))
        assertEquals(5, TemplateUtils.getRadiusIntensity("lip_matte", "lip_red"))
        assertEquals(-1, TemplateUtils.getSecondaryIntensity("lip_matte", "lip_red"))

        val mask = TemplateUtils.getMasks("lip_matte").single()
        assertEquals("/masks/lip.png", mask.src)
        assertEquals(YMKPrimitiveData.Mask.Position.UPPER, mask.position)
        assertEquals(Point(5, 6), mask.anchorLeftTop)
    }

    @Test
    fun missingTemplatesReadAsNothing() {
        // Nothing in this test saves these ids, so every lookup comes back as null, an empty list
        // or -1.
        assertNull(TemplateUtils.getPalette("none"))
        assertNull(TemplateUtils.getPattern("none"))
        assertEquals(emptyList<YMKPrimitiveData.Mask>(), TemplateUtils.getMasks("none"))
        assertEquals(-1, TemplateUtils.getRadiusIntensity("none", "none"))
    }

    @Test
    fun givenIntensitiesOverrideTemplateOnesAndDefaultsFillTheRest() {
        val colors = listOf(YMKPrimitiveData.MakeupColor(0), YMKPrimitiveData.MakeupColor(0), YMKPrimitiveData.MakeupColor(0))
        colors[1].intensity = 30
        colors[2].intensity = -1
        // Color 0 takes the given 80. Color 1 is given -1 and keeps its own 30. Color 2 lies
        // beyond the list, so it takes the default 55. The result is [80, 30, 55].
        TemplateWorkarounds.updateColors(colors, listOf(80, -1), 55)
        assertEquals(listOf(80, 30, 55), colors.map { it.intensity })
    }
}
