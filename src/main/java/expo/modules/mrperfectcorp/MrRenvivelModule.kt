/*
 * Exposes a native module named MrRenvivel to JavaScript, with an async product query and a view
 * whose props and methods forward to that view's vto object. Renvivel.init runs once on module
 * creation with an empty callback. It runs again on each getProducts call, which rejects the
 * promise if init fails. Otherwise the callback hands over the initialized instance, which settles
 * the promise.
 */
package expo.modules.mrperfectcorp

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.kotlin.exception.toCodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MrRenvivelModule : Module() {
  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    Name("MrRenvivel")

    OnCreate {
      Renvivel.init(appContext = appContext) {}
    }

    AsyncFunction("getProducts") { promise: Promise ->
      Renvivel.init(appContext = appContext, onFailure = { promise.reject(UnexpectedException(it)) }) {
        it.getProducts(promise)
      }
    }

    View(MRRenvivelVTOView::class) {
      AsyncFunction("takePhoto") { view: MRRenvivelVTOView, promise: Promise ->
        if (view.vto == null) {
          // Rejecting explicitly keeps the JavaScript promise from staying unsettled, which would
          // happen if the null-safe call below simply skipped takePhoto.
          promise.reject(Throwable("Ops, something went wrong").toCodedException())
          return@AsyncFunction
        }
        view.vto?.takePhoto(promise)
      }

      Prop("effect") { view: MRRenvivelVTOView,
                       effect: MrRenvivelVTOEffect? ->
        if(effect == null) {
          // A null effect prop removes every applied effect rather than applying one.
          view.vto?.clearAllEffects()
        } else {
          view.vto?.applyEffect(effect)
        }
      }

      Prop("isVerticalDividerVisible") { view: MRRenvivelVTOView,
                                         isVisible: Boolean ->
        view.vto?.setVerticalComparison(isVisible)
      }
    }
  }
}
