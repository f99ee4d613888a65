/*
 * Drives the Expo MrAfterpay module on a React host. setup sets the library's Configuration,
 * checkout launches the checkout activity for a token, and the activity result is reported through
 * one of three JavaScript callbacks. Each callback appends its name and first argument to calls,
 * so a test reads the outcomes in order.
 */
package expo.modules.mrafterpay

import android.app.Activity
import android.content.Intent
import com.afterpay.android.Afterpay
import com.afterpay.android.AfterpayCheckoutActivity
import com.afterpay.android.AfterpayEnvironment
import com.afterpay.android.Configuration
import com.obdevel.example.ExpoHost
import com.obdevel.example.ReactHost
import com.obdevel.example.activityResult
import com.obdevel.example.checkout
import com.obdevel.example.startActivity
import expo.modules.kotlin.jni.JavaScriptFunction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MrAfterpayModuleTest {
    private val react = ReactHost(RuntimeEnvironment.getApplication())
    private val expo = ExpoHost(react).apply { add(MrAfterpayModule()) }
    private val calls = mutableListOf<String>()
    /**
     * This order, onSuccess then onError then onCancel, is the order checkout is passed them after
     * the token.
     */
    private val callbacks = listOf("onSuccess", "onError", "onCancel").map { name ->
        JavaScriptFunction<String> { calls += "$name ${it[0]}" }
    }

    /**
     * The amounts go in as doubles, and the environment as a string.
     */
    private fun setup(min: Double, max: Double, environment: String) =
        expo.call("MrAfterpay", "setup", mapOf("minAmount" to min, "maxAmount" to max, "environment" to environment))

    private fun checkout(token: String): Activity {
        setup(1.0, 100.0, "sandbox")
        return react.startActivity().also { expo.call("MrAfterpay", "checkout", token, *callbacks.toTypedArray()) }
    }

    @Test
    fun setupWritesAmountsWithADotInAnyLocale() {
        val locale = Locale.getDefault()
        // Under the German locale a number would format with a comma; the expected 1234.50 shows
        // setup writes a dot anyway, and the old default is restored even if setup throws.
        Locale.setDefault(Locale.GERMANY)
        try {
            setup(1234.5, 2000.0, "production")
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(Configuration("1234.50", "2000.00", "USD", Locale.US, AfterpayEnvironment.PRODUCTION), Afterpay.configuration)
        // staging, not only sandbox, is expected to map to SANDBOX.
        setup(1.0, 2.0, "staging")
        assertEquals(AfterpayEnvironment.SANDBOX, Afterpay.configuration!!.environment)
    }

    @Test
    fun checkoutStartsTheCheckoutFor1234() {
        val started = shadowOf(checkout("tok_1")).nextStartedActivityForResult
        assertEquals(AfterpayCheckoutActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1234, started.requestCode)
    }

    @Test
    fun activityResultCallsTheCallbacks() {
        react.checkout(checkout("tok_2"), "pay")
        react.checkout(checkout("tok_3"), "back")
        react.checkout(checkout("a/b"), "pay")
        // One checkout per outcome: paid calls onSuccess with its token, back calls onCancel with
        // an empty message, a slash in the token cancels as an invalid URL, and a cancelled result
        // with an empty Intent calls onError.
        react.activityResult(checkout("tok_4"), 1234, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf("onSuccess tok_2", "onCancel ", "onCancel Invalid Url for Afterpay Checkout",
            "onError Afterpay Checkout Failed"), calls)
    }

    @Test
    fun otherRequestCodesAndNoDataCallNothing() {
        val activity = checkout("tok_5")
        // A result for another request code, or one with no Intent at all, reaches no callback.
        react.activityResult(activity, 1235, Activity.RESULT_CANCELED, Intent())
        react.activityResult(activity, 1234, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<String>(), calls)
    }
}
