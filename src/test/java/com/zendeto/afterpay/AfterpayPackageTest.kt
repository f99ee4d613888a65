/*
 * Drives the AfterpayModule of AfterpayPackage through a React host and checks the Configuration,
 * the checkout activity launched for a token and the device events sent back. openCheckout needs a
 * current activity, so the tests configure, then start one, then open. The checkout's outcome
 * comes back as onCheckoutSuccess or onCheckoutCancel events.
 */
package com.zendeto.afterpay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.afterpay.android.Afterpay
import com.afterpay.android.AfterpayCheckoutActivity
import com.afterpay.android.AfterpayEnvironment
import com.afterpay.android.Configuration
import com.facebook.react.bridge.ReadableMap
import com.obdevel.example.ReactHost
import com.obdevel.example.activityResult
import com.obdevel.example.checkout
import com.obdevel.example.startActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AfterpayPackageTest {
    private val host = ReactHost(RuntimeEnvironment.getApplication()).apply { add(AfterpayPackage()) }

    /**
     * Turns each emitted device event into its name and a plain map so whole event lists compare
     * with assertEquals.
     */
    private fun events() = host.deviceEvents().map { (name, body) -> name to (body as ReadableMap).toHashMap() }

    /**
     * configure comes first so the library has a configuration, and the activity is started before
     * openCheckout, which launches from it.
     */
    private fun openCheckout(token: String): Activity {
        host.call("AfterpayModule", "configure")
        return host.startActivity().also { host.call("AfterpayModule", "openCheckout", token) }
    }

    @Test
    fun configureSetsTheConfiguration() {
        assertEquals("success", host.call("AfterpayModule", "configure").value)
        // With no options, configure falls back to these amounts, USD, the US locale and
        // production.
        assertEquals(Configuration("1.00", "2000.00", "USD", Locale.US, AfterpayEnvironment.PRODUCTION), Afterpay.configuration)
        host.call("AfterpayModule", "configure", "environment=sandbox")
        assertEquals(AfterpayEnvironment.SANDBOX, Afterpay.configuration!!.environment)
    }

    @Test
    fun openCheckoutStartsTheCheckoutForTheToken() {
        host.call("AfterpayModule", "configure")
        val activity = host.startActivity()
        assertEquals("success", host.call("AfterpayModule", "openCheckout", "tok_1").value)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AfterpayCheckoutActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1234, started.requestCode)
        var token: Result<String>? = null
        // The handler set by openCheckout gives the checkout the token it was opened with.
        Afterpay.handler!!.didCommenceCheckout { token = it }
        assertEquals("tok_1", token!!.getOrThrow())
    }

    /**
     * No activity was started in this test, so the call is rejected with NO_ACTIVITY.
     */
    @Test
    fun openCheckoutWithNoActivityIsRejected() =
        assertEquals("NO_ACTIVITY", host.call("AfterpayModule", "openCheckout", "tok_1").rejectCode)

    @Test
    fun paidCheckoutSendsItsTokenFiveSecondsLater() {
        host.checkout(openCheckout("tok_2"), "pay")
        // Idling 4,999 ms and then 1 ms more shows the success event is posted after exactly 5,000
        // ms, not sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertEquals(emptyList<Any>(), events())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("onCheckoutSuccess" to mapOf("token" to "tok_2")), events())
    }

    @Test
    fun cancelledCheckoutSendsWhy() {
        host.checkout(openCheckout("tok_3"), "back")
        // A token with slashes cancels as an invalid URL, while backing out cancels with an empty
        // error.
        host.checkout(openCheckout("not/a/token"), "pay")
        // A cancelled result for request code 1234 with an empty Intent is reported as a failed
        // checkout.
        host.activityResult(host.startActivity(), 1234, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf("", "Invalid Url for Afterpay Checkout", "Afterpay Checkout Failed")
            .map { "onCheckoutCancel" to mapOf("error" to it) }, events())
    }
}
