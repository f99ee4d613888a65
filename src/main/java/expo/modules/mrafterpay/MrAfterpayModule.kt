/*
 * Exposes an Expo module that sets Afterpay's amount range and environment and runs the Afterpay
 * V2 checkout as a separate activity. `checkout` registers an SDK handler that hands Afterpay the
 * caller's token and answers any address change with no shipping options. It then stores the
 * caller's three callbacks in `checkoutHandler` and launches the checkout intent.
 * `OnActivityResult` later reads that shared field and turns the activity's result into a call to
 * one of those callbacks.
 */
package expo.modules.mrafterpay

import android.app.Activity
import android.content.Context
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
import expo.modules.kotlin.jni.JavaScriptFunction
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

const val AFTERPAY_CHECKOUT_ACTIVITY_REQUEST_CODE = 1234

class MrAfterpayModule : Module() {
  /**
   * requireNotNull throws if the React context is not available.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)
  /**
   * Each `checkout` call replaces this, so only the latest checkout's callbacks can receive a
   * result.
   */
  private var checkoutHandler: MrAfterpayCheckoutHandler? = null

  override fun definition() = ModuleDefinition {
    Name("MrAfterpay")

    Function("setup") { params: MRAfterpaySetupParams ->
      val minAmount: Double = params.minAmount
      val maxAmount: Double = params.maxAmount
      // Any other value, including a misspelt "production", selects the sandbox.
      val environment: AfterpayEnvironment = if (params.environment == "production") {
        AfterpayEnvironment.PRODUCTION
      } else {
        AfterpayEnvironment.SANDBOX
      }
      // Formatting uses the default locale, so 12.5 could become "12,50"; replacing the comma
      // gives "12.50".
      val min = String.format("%.2f", minAmount).replace(",", ".")
      val max = String.format("%.2f", maxAmount).replace(",", ".")
      // Currency and locale are always USD and US, whatever the params hold.
      Afterpay.setConfiguration(min, max, "USD", Locale.US, environment)
    }

    Function("checkout") { checkoutToken: String, onSuccess: JavaScriptFunction<String>, onError: JavaScriptFunction<String>, onCancel: JavaScriptFunction<String> ->
      Afterpay.setCheckoutV2Handler(object : AfterpayCheckoutV2Handler {
        override fun didCommenceCheckout(onTokenLoaded: (Result<String>) -> Unit) {
          // The token is already known, so it is passed back at once rather than loaded.
          onTokenLoaded.invoke(Result.success(checkoutToken))
        }

        override fun shippingAddressDidChange(
          address: ShippingAddress,
          onProvideShippingOptions: (ShippingOptionsResult) -> Unit,
        ) {
          // Every address change gets an empty list of shipping options.
          onProvideShippingOptions.invoke(ShippingOptionsSuccessResult(emptyList()))
        }

        override fun shippingOptionDidChange(
          shippingOption: ShippingOption,
          onProvideShippingOption: (ShippingOptionUpdateResult) -> Unit,
        ) {
          // No implementation needed
        }
      })

      val options = AfterpayCheckoutV2Options(false, false, false)
      val intent = Afterpay.createCheckoutV2Intent(context, options)

      // Stored before the activity starts so that `OnActivityResult` can find the callbacks.
      checkoutHandler = MrAfterpayCheckoutHandler(onSuccess, onError, onCancel)

      appContext.throwingActivity.startActivityForResult(
        intent,
        AFTERPAY_CHECKOUT_ACTIVITY_REQUEST_CODE,
      )

    }

    OnActivityResult { _, (requestCode, resultCode, data) ->
      val handler = checkoutHandler ?: return@OnActivityResult

      // A result with null data or another request code is ignored, as is any result code other
      // than OK or CANCELED.
      if (data != null && requestCode == AFTERPAY_CHECKOUT_ACTIVITY_REQUEST_CODE) {
        when (resultCode) {
          Activity.RESULT_OK -> {
            val result = Afterpay.parseCheckoutSuccessResponse(data)
            handler.onSuccess.invoke(result)
          }

          Activity.RESULT_CANCELED -> {
            // An invalid URL is sent to `onCancel`, not `onError`; only other cancellation
            // statuses reach `onError`.
            when (val resultDetail = Afterpay.parseCheckoutCancellationResponse(data)) {
              CancellationStatus.USER_INITIATED -> {
                handler.onCancel.invoke("")
              }

              CancellationStatus.INVALID_CHECKOUT_URL -> {
                handler.onCancel.invoke("Invalid Url for Afterpay Checkout")
              }

              else -> {
                handler.onError.invoke("Afterpay Checkout Failed")
              }
            }
          }
        }
      }
    }
  }
}
