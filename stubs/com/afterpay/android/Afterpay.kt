// Stand-in for Afterpay's Android SDK (a payment service, not served here): it keeps the checkout
// settings and handler, makes the intent for the stand-in checkout screen (AfterpayCheckoutActivity)
// and reads the result intent that the screen returns.
package com.afterpay.android

import android.content.Context
import android.content.Intent
import com.afterpay.android.model.ShippingAddress
import com.afterpay.android.model.ShippingOption
import com.afterpay.android.model.ShippingOptionUpdateResult
import com.afterpay.android.model.ShippingOptionsResult
import java.util.Locale

object Afterpay {
    internal const val EXTRA_TOKEN = "token"
    internal const val EXTRA_STATUS = "status"

    /** What setConfiguration was last given (null before that). */
    var configuration: Configuration? = null
        private set
    internal var handler: AfterpayCheckoutV2Handler? = null

    fun setConfiguration(
        minimumAmount: String?,
        maximumAmount: String,
        currencyCode: String,
        locale: Locale,
        environment: AfterpayEnvironment,
    ) {
        configuration = Configuration(minimumAmount, maximumAmount, currencyCode, locale, environment)
    }

    fun setCheckoutV2Handler(handler: AfterpayCheckoutV2Handler?) {
        this.handler = handler
    }

    fun createCheckoutV2Intent(context: Context, options: AfterpayCheckoutV2Options): Intent =
        Intent(context, AfterpayCheckoutActivity::class.java)

    /** The token of a completed checkout. */
    fun parseCheckoutSuccessResponse(intent: Intent): String? = intent.getStringExtra(EXTRA_TOKEN)

    /** Why the checkout ended without payment; null when it failed for another reason. */
    fun parseCheckoutCancellationResponse(intent: Intent): CancellationStatus? =
        intent.getStringExtra(EXTRA_STATUS)?.let { CancellationStatus.valueOf(it) }
}

data class Configuration(
    val minimumAmount: String?,
    val maximumAmount: String,
    val currencyCode: String,
    val locale: Locale,
    val environment: AfterpayEnvironment,
)

enum class AfterpayEnvironment { SANDBOX, PRODUCTION }

enum class CancellationStatus { USER_INITIATED, INVALID_CHECKOUT_URL }

data class AfterpayCheckoutV2Options(
    val pickup: Boolean? = null,
    val buyNow: Boolean? = null,
    val shippingOptionRequired: Boolean? = null,
)

interface AfterpayCheckoutV2Handler {
    fun didCommenceCheckout(onTokenLoaded: (Result<String>) -> Unit)
    fun shippingAddressDidChange(address: ShippingAddress, onProvideShippingOptions: (ShippingOptionsResult) -> Unit)
    fun shippingOptionDidChange(shippingOption: ShippingOption, onProvideShippingOption: (ShippingOptionUpdateResult) -> Unit)
}
