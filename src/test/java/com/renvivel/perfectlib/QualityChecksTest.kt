/*
 * Checks, without Robolectric, how PupilQualityCheck and QualityCheck turn the engine's raw
 * integer codes in FaceQualityResult and LightingQualityResult into their enum values.
 */
package com.renvivel.perfectlib

import com.renvivel.perfectlib.makeupcam.camera.FaceQualityResult
import com.renvivel.perfectlib.makeupcam.camera.LightingQualityResult
import org.junit.Assert.assertEquals
import org.junit.Test

class QualityChecksTest {
    /** The engine's quality codes read as the public checks; a code they don't name is UNKNOWN. */
    @Test
    fun engineCodesReadAsQualities() {
        val face = FaceQualityResult().apply {
            // Codes 3, 4 and 2 map to named values, while 7 names none and must read as UNKNOWN.
            m_face_area_quality = 3; m_lighting_quality = 4; m_naked_eye_quality = 2; m_face_frontal_quality = 7
        }
        val pupil = PupilQualityCheck(face)
        assertEquals(PupilQualityCheck.FaceAreaQuality.OUT_OF_BOUNDARY, pupil.faceAreaQuality)
        assertEquals(PupilQualityCheck.LightingQuality.UNEVEN, pupil.lightingQuality)
        assertEquals(PupilQualityCheck.NakedEyeQuality.NO, pupil.nakedEyeQuality)
        assertEquals(PupilQualityCheck.FaceFrontalQuality.UNKNOWN, pupil.faceFrontalQuality)

        assertEquals(QualityCheck.LightingQuality.DARK, QualityCheck(LightingQualityResult().apply { m_lighting_quality = 1 }).lightingQuality)
        // A fresh LightingQualityResult, with no code set, also reads as UNKNOWN.
        assertEquals(QualityCheck.LightingQuality.UNKNOWN, QualityCheck(LightingQualityResult()).lightingQuality)
    }
}
