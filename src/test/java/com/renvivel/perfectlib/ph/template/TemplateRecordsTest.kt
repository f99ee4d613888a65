/*
 * Checks how template records hold their values. Effect extras written to JSON read back with
 * defaults for fields that were not set. The number helpers trim and fall back to a given default.
 * Pattern positions combine as bit flags. TemplateRecord keeps its version, which defaults to 0.
 */
package com.renvivel.perfectlib.ph.template

import com.renvivel.perfectlib.makeupcam.template.EffectInfo
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateRecordsTest {
    @Test
    fun effectExtrasStoredByAParserReadBack() {
        // The extras are built, turned into a JSON string and parsed back. ombreRange is never set
        // and reads as -1000, and a null nail position reads as an empty string.
        val stored = EffectInfo.Extras.Builder()
            .setPaletteID("pal").setSkuSetId("set").setVersion(9f).setInnerRatio(40)
            .setTextureIDs(listOf("t1", "t2")).setOmbreLineOffset("12.5").setNailPosition(null)
            .build().toJSON().toString()
        val extras = EffectInfo.Extras.fromJSON(stored)
        assertEquals("pal", extras.paletteID)
        assertEquals("set", extras.skuSetId)
        assertEquals(9f, extras.version, 0f)
        assertEquals(40, extras.innerRatio)
        assertEquals(listOf("t1", "t2"), extras.textureIDs)
        assertEquals(12.5f, extras.ombreLineOffset, 0f)
        assertEquals(-1000f, extras.ombreRange, 0f)
        assertEquals("", extras.nailPosition)
    }

    @Test
    fun templateNumbers() {
        // atoi trims " 50 " and cuts "50.5" down to 50. An empty string gives the default passed
        // in, and atof does the same for "x".
        assertEquals(50, TemplateConsts.atoi(" 50 "))
        assertEquals(50, TemplateConsts.atoi("50.5"))
        assertEquals(-1000, TemplateConsts.atoi("", -1000))
        assertEquals(-1f, TemplateConsts.atof("x", -1f), 0f)
        // The highlight and contour positions are combined with or. HIGHLIGHT meets the result
        // because its bit is present, while the empty position meets neither.
        assertEquals(true, TemplateConsts.PatternPosition.HIGHLIGHT.meet(
            TemplateConsts.PatternPosition.of("highlight").position or TemplateConsts.PatternPosition.of("contour").position))
        assertEquals(false, TemplateConsts.PatternPosition.CONTOUR.meet(TemplateConsts.PatternPosition.of("").position))
    }

    @Test
    fun idSystemRecordKeepsItsVersion() {
        assertEquals(7L, TemplateRecord("id", "sku", 7L).version)
        assertEquals(0L, TemplateRecord("id").version)
    }
}
