package com.obdevel.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.afterpay.android.Afterpay
import com.afterpay.android.AfterpayCheckoutActivity
import com.zendeto.afterpay.AfterpayModule
import com.zendeto.afterpay.AfterpayPackage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host activity: started and resumed, it becomes React's current activity. */
fun ReactHost.startActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { resume(it) }

/**
 * What the app's host activity does with an activity result: React's context hands it to its
 * listeners, and a checkout's result goes to AfterpayModule.shared (once configure has set it).
 */
fun ReactHost.activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    context.onActivityResult(activity, requestCode, resultCode, data)
    if (requestCode == AfterpayModule.CHECKOUT_WITH_AFTERPAY && data != null) {
        runCatching { AfterpayModule.shared }.getOrNull()?.onActivityResult(resultCode, data)
    }
}

/**
 * The user on the checkout screen that [activity] started last: "pay" confirms, anything else goes
 * back. The screen's result goes back to the host activity.
 */
fun ReactHost.checkout(activity: Activity, answer: String) {
    val started = shadowOf(activity).nextStartedActivityForResult ?: error("no checkout started")
    val screen = Robolectric.buildActivity(AfterpayCheckoutActivity::class.java, started.intent).setup().get()
    if (!screen.isFinishing) {
        if (answer == "pay") screen.findViewById<View>(android.R.id.button1)!!.performClick() else screen.onBackPressed()
    }
    activityResult(activity, started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
}

/** The Afterpay commands of the host example (React Native side, and the checkout screen). */
fun afterpayCommands(react: ReactHost): Map<String, (List<String>) -> Any?> {
    react.add(AfterpayPackage())
    return mapOf(
        // activity: the host activity starts and becomes the current activity
        "activity" to { _ -> react.startActivity(); "started" },
        // afterpay-configure [environment]: JS configures the checkout (with that environment)
        "afterpay-configure" to { words -> "${react.call("AfterpayModule", "configure", words.joinToString { "environment=$it" })}, ${Afterpay.configuration}" },
        // afterpay-open <token>: JS opens the checkout for that token
        "afterpay-open" to { words ->
            val promise = react.call("AfterpayModule", "openCheckout", words[0])
            val started = react.context.currentActivity?.let { shadowOf(it).peekNextStartedActivityForResult() }
            "$promise, started: ${started?.intent?.component?.className} for ${started?.requestCode}"
        },
        // checkout pay|back: the user on the checkout screen; then 5 s pass; prints the events sent to JS
        "checkout" to { words ->
            val before = react.deviceEvents().size
            react.checkout(react.context.currentActivity ?: error("no activity"), words[0])
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            "events: ${react.deviceEvents().drop(before)}"
        },
    )
}
