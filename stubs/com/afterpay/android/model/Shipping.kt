// Stand-in for the shipping model of Afterpay's Android SDK (a payment service, not served here):
// the types that a checkout handler is given and answers with.
package com.afterpay.android.model

class ShippingAddress

class ShippingOption

sealed class ShippingOptionUpdateResult

sealed class ShippingOptionsResult

data class ShippingOptionsSuccessResult(val shippingOptions: List<ShippingOption>) : ShippingOptionsResult()
