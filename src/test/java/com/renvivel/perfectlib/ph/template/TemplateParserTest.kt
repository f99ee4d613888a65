package com.renvivel.perfectlib.ph.template

import com.renvivel.common.io.IO
import com.renvivel.perfectlib.database.freshDatabase
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TemplateParserTest {
    @Test
    fun lipstickSkuTemplateGivesItsPaletteAndColors() {
        freshDatabase()
        val folder = File("../stubs/com/renvivel/contentserver/data/files/sku-lip-red/content")
        val result = TemplateUtils.parseTemplate(IO.makeDirPrefix(folder.absolutePath), "makeup_template.xml", YMKPrimitiveData.SourceType.SKU)
        assertNull(result.error)
        assertEquals(setOf("sku-lip-red"), result.data.skuGuids)
        assertEquals(listOf("palette-lip-red"), result.data.palettes.map { it.guid })
        assertEquals(listOf("C8102E", "A50021"), result.data.paletteColorInfos.map { it.color.uppercase() })
        assertEquals(listOf("80", "60"), result.data.paletteColorInfos.map { it.intensity })
    }
}
