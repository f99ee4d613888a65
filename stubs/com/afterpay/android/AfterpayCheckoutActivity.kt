// Stand-in for Afterpay's checkout screen (a payment service, not served here): it asks the
// checkout handler for the token and shows one button that completes the checkout. It returns
// RESULT_OK with the token, or RESULT_CANCELED with a CancellationStatus (the user went back, or
// the token can't make a checkout URL) or with none (no configuration, handler or token).
package com.afterpay.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

class AfterpayCheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handler = Afterpay.handler
        if (handler == null || Afterpay.configuration == null) return cancel(null)
        handler.didCommenceCheckout { result ->
            val token = result.getOrNull()
            when {
                token == null -> cancel(null)
                !token.matches(Regex("[\\w.~-]+")) -> cancel(CancellationStatus.INVALID_CHECKOUT_URL)
                else -> setContentView(Button(this).apply {
                    id = android.R.id.button1
                    text = "Confirm"
                    setOnClickListener {
                        setResult(RESULT_OK, Intent().putExtra(Afterpay.EXTRA_TOKEN, token))
                        finish()
                    }
                })
            }
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = cancel(CancellationStatus.USER_INITIATED)

    private fun cancel(status: CancellationStatus?) {
        setResult(RESULT_CANCELED, Intent().putExtra(Afterpay.EXTRA_STATUS, status?.name))
        finish()
    }
}
