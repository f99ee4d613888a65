// Stand-in for Expo's view base class (expo-modules-core is not served compiled): a layout that
// knows its module's AppContext.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
