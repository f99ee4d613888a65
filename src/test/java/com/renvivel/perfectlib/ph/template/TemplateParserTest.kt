/*
 * Parses makeup_template.xml with TemplateUtils.parseTemplate and checks that the result has no
 * error and holds the expected data. One test reads a lipstick SKU template from a stub content
 * folder. The other writes a temporary template in which a blush effect must take its texture from
 * the palette it names.
 */
package com.renvivel.perfectlib.ph.template

import com.renvivel.common.io.IO
import com.renvivel.perfectlib.database.freshDatabase
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class TemplateParserTest {
    @Test
    fun lipstickSkuTemplateGivesItsPaletteAndColors() {
        freshDatabase()
        // The path is relative to the test's working directory.
        val folder = File("../stubs/com/renvivel/contentserver/data/files/sku-lip-red/content")
        val result = TemplateUtils.parseTemplate(IO.makeDirPrefix(folder.absolutePath), "makeup_template.xml", YMKPrimitiveData.SourceType.SKU)
        assertNull(result.error)
        assertEquals(setOf("sku-lip-red"), result.data.skuGuids)
        assertEquals(listOf("palette-lip-red"), result.data.palettes.map { it.guid })
        // The colors are uppercased before comparing, so this check does not depend on the case in
        // which they are stored.
        assertEquals(listOf("C8102E", "A50021"), result.data.paletteColorInfos.map { it.color.uppercase() })
        assertEquals(listOf("80", "60"), result.data.paletteColorInfos.map { it.intensity })
    }

    @Test
    fun blushEffectTakesItsOwnPalettesTexture() {
        freshDatabase()
        val folder = Files.createTempDirectory("blush").toFile()
        // Both palettes carry a texture. The effect names palette-matte, so the expected result is
        // texture-matte rather than the first palette's texture.
        File(folder, "makeup_template.xml").writeText("""<?xml version="1.0" encoding="utf-8"?>
            <makeup><blush><palettes>
              <palette guid="palette-glitter"><colors><color>C8102E</color></colors><textures><texture>texture-glitter</texture></textures></palette>
              <palette guid="palette-matte"><colors><color>F07882</color></colors><textures><texture>texture-matte</texture></textures></palette>
            </palettes></blush>
            <preset guid="look-blush"><effect><effect_type>blush</effect_type><pattern_guid>pattern-blush</pattern_guid>
              <palette_guid>palette-matte</palette_guid><color>F07882</color></effect></preset></makeup>""")
        val result = TemplateUtils.parseTemplate(IO.makeDirPrefix(folder.absolutePath), "makeup_template.xml", YMKPrimitiveData.SourceType.DOWNLOAD)
        assertNull(result.error)
        // The parsed effect keeps the texture in its extras JSON under texture_type.
        assertEquals("texture-matte", JSONObject(result.data.effects.single().extrasJSON).getString("texture_type"))
    }
}
