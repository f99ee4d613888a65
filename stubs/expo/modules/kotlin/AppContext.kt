// Stand-in for Expo's AppContext (expo-modules-core is not served compiled): what a module reaches
// of its host, which runs it over React Native: the React context, its current activity, and the
// permissions service.
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.ReactContext
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.exception.CodedException

class AppContext(val reactContext: ReactContext?) {
    val currentActivity: Activity?
        get() = reactContext?.currentActivity

    val throwingActivity: Activity
        get() = currentActivity ?: throw CodedException("ERR_MISSING_ACTIVITY", "The current activity is not available", null)

    val hasActiveReactInstance: Boolean
        get() = reactContext?.hasActiveReactInstance() == true

    val permissions: Permissions? = reactContext?.let { PermissionsService(it) }
}
