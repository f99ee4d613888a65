/*
 * Asks AuthenticationModule which biometry the device offers under each mix of system features. It
 * expects fingerprint to be chosen over face, and no feature to resolve to null.
 */
package com.zendeto.authentication

import android.content.pm.PackageManager
import com.obdevel.example.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticationPackageTest {
    private fun biometryWith(vararg features: String): Any? {
        val app = RuntimeEnvironment.getApplication()
        // Features are set before the host is built; Robolectric gives each test a new
        // application, so they don't carry over between tests.
        features.forEach { shadowOf(app.packageManager).setSystemFeature(it, true) }
        val host = ReactHost(app).apply { add(AuthenticationPackage()) }
        return host.call("AuthenticationModule", "getAvailableBiometryType").value
    }

    @Test
    fun fingerprintWinsOverFace() =
        assertEquals("fingerprint", biometryWith(PackageManager.FEATURE_FINGERPRINT, PackageManager.FEATURE_FACE))

    @Test
    fun faceAlone() = assertEquals("face", biometryWith(PackageManager.FEATURE_FACE))

    @Test
    fun neitherResolvesNull() = assertEquals(null, biometryWith())
}
