/*
 * Checks three mappings. A SKU type and subtype string pick a beauty mode and then a
 * PerfectEffect. Template categories convert to and from beauty modes. A type decides which of two
 * guid arguments counts as the palette and which as the pattern.
 */
package com.renvivel.perfectlib.ph.template

import com.renvivel.perfectlib.PerfectEffect
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts
import com.renvivel.perfectlib.ymk.model.BeautyMode
import com.renvivel.perfectlib.ymk.model.ItemSubType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkuTypesTest {
    /**
     * The type picks the mode first, and the subtype is then resolved within that mode.
     */
    private fun effectOf(type: String, subType: String): PerfectEffect {
        val mode = SkuTemplateUtils.getBeautyMode(type)
        return PerfectEffect.of(mode, ItemSubType.of(mode, subType))
    }

    @Test
    fun skuTypeAndSubTypeGiveTheEffect() {
        assertEquals(PerfectEffect.LIPSTICK, effectOf("lipstick", ""))
        assertEquals(PerfectEffect.EYEWEAR_3D, effectOf("eye_wear", "eyewear_3d"))
        assertEquals(PerfectEffect.EYELASHES, effectOf("eye_lash", "eyelashes"))
        assertEquals(PerfectEffect.MASCARA, effectOf("eye_lash", "mascara"))
        assertEquals(PerfectEffect.CONTOUR, effectOf("face_contour_pattern", "contour"))
        // A type with no match ends as FUN_STICKER.
        assertEquals(PerfectEffect.FUN_STICKER, effectOf("no_such_type", ""))
    }

    @Test
    fun templateCategoriesAreSkuTypes() {
        assertEquals(BeautyMode.LIP_STICK, TemplateConsts.convertCategoryToBeautyMode("lipstick"))
        assertEquals("eye_wear", TemplateConsts.convertBeautyModeToCategory(BeautyMode.REAL_3D_EYEWEAR))
        assertEquals(BeautyMode.FACE_ART, TemplateConsts.convertCategoryToBeautyMode("face_art"))
    }

    @Test
    fun itemsArePalettesOrPatternsByType() {
        // For lipstick the second argument is the palette and the third is the pattern. For
        // eye_contact the roles swap, so the same calls return the third argument as the palette.
        assertEquals("palette", SkuTemplateUtils.getPaletteGuid("lipstick", "palette", "pattern"))
        assertEquals("pattern", SkuTemplateUtils.getPatternGuid("lipstick", "palette", "pattern"))
        assertEquals("palette", SkuTemplateUtils.getPaletteGuid("eye_contact", "pattern", "palette"))
        assertEquals("pattern", SkuTemplateUtils.getPatternGuid("eye_contact", "pattern", "palette"))
    }
}
