/*
 * Connects React Native to the Afterpay checkout. configure sets the SDK limits, currency, locale
 * and environment, and stores this instance in shared. openCheckout installs a handler that
 * returns the given token and launches the checkout activity. onActivityResult turns the returned
 * result into success or cancel events sent through AfterpayEventHandler. The promises only report
 * setup and launch; checkout outcomes arrive later as events.
 */
package com.zendeto.afterpay

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.afterpay.android.Afterpay
import com.afterpay.android.AfterpayCheckoutV2Handler
import com.afterpay.android.AfterpayCheckoutV2Options
import com.afterpay.android.AfterpayEnvironment
import com.afterpay.android.CancellationStatus
import com.afterpay.android.model.ShippingAddress
import com.afterpay.android.model.ShippingOption
import com.afterpay.android.model.ShippingOptionUpdateResult
import com.afterpay.android.model.ShippingOptionsResult
import com.afterpay.android.model.ShippingOptionsSuccessResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.Locale

class AfterpayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * Request code that ties the launched checkout to its activity result.
     */
    const val CHECKOUT_WITH_AFTERPAY = 1234
    /**
     * Set only by configure, so reading it before configure has run throws.
     */
    lateinit var shared: AfterpayModule
  }

  @ReactMethod
  fun configure(configuration: ReadableMap?, promise: Promise) {
    shared = this
    // The configuration's "environment" ("production" unless it names another), as MrAfterpay's setup takes it.
    val environment = if (configuration?.hasKey("environment") == true) configuration.getString("environment") else "production"
    // Any environment other than "production", including a null string, selects the sandbox; the
    // order range is fixed at 1.00 to 2000.00 USD.
    Afterpay.setConfiguration("1.00", "2000.00", "USD", Locale.US, if (environment == "production") AfterpayEnvironment.PRODUCTION else AfterpayEnvironment.SANDBOX)
    promise.resolve("success")
  }

  @ReactMethod
  fun openCheckout(token: String, promise: Promise) {
    // Each call replaces the handler. The token passed in is returned when checkout commences, and
    // every address change is answered with an empty list of shipping options.
    Afterpay.setCheckoutV2Handler(object : AfterpayCheckoutV2Handler {
      override fun didCommenceCheckout(onTokenLoaded: (Result<String>) -> Unit) {
        onTokenLoaded(Result.success(token))
      }
      override fun shippingAddressDidChange(address: ShippingAddress,
                                            onProvideShippingOptions: (ShippingOptionsResult) -> (Unit)) {
        onProvideShippingOptions(ShippingOptionsSuccessResult(shippingOptions = emptyList()))
      }
      override fun shippingOptionDidChange(shippingOption: ShippingOption,
                                           onProvideShippingOption: (ShippingOptionUpdateResult) -> (Unit)) { }
    })
    val optionsV2 = AfterpayCheckoutV2Options(false,false, false)

    val checkoutIntent = Afterpay.createCheckoutV2Intent(reactApplicationContext, optionsV2)
    // With no current activity nothing is launched and the promise is rejected.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity to open Afterpay Checkout")
      return
    }
    activity.startActivityForResult(checkoutIntent, CHECKOUT_WITH_AFTERPAY)
    // Resolves once the activity is started, before the shopper finishes.
    promise.resolve("success")
  }

  override fun getName(): String {
    return "AfterpayModule"
  }
  /**
   * Result codes other than OK and CANCELED send no event.
   */
  fun onActivityResult(resultCode: Int, data: Intent) {
    if (resultCode == Activity.RESULT_OK) {
      val token = Afterpay.parseCheckoutSuccessResponse(data)
      // The success event is posted to the main thread 5000 ms later rather than sent at once.
      Handler(Looper.getMainLooper()).postDelayed({
        val map: WritableMap = Arguments.createMap()
        map.putString("token", token)
        // With no registered event handler the event is dropped.
        AfterpayEventHandler.shared?.sendEvent("onCheckoutSuccess", map)
      }, 5000)
    } else if (resultCode == Activity.RESULT_CANCELED) {
      // A user-initiated cancel becomes code 1 and an empty error string, an invalid URL becomes
      // code 2, and anything else gives the generic failure text.
      val errorCode = when (Afterpay.parseCheckoutCancellationResponse(data)) {
        CancellationStatus.USER_INITIATED -> 1
        CancellationStatus.INVALID_CHECKOUT_URL -> 2
        else -> 0
      }
      val message: String = when (errorCode) {
        1 -> ""
        2 -> "Invalid Url for Afterpay Checkout"
        else -> "Afterpay Checkout Failed"
      }
      val map: WritableMap = Arguments.createMap()
      map.putString("error", message)
      AfterpayEventHandler.shared?.sendEvent("onCheckoutCancel", map)
    }
  }
  
}
