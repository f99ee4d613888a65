// Stand-in for Expo's permissions service (expo-modules-core is not served compiled): it reads
// Android's permission state and asks Android, through the current activity, for missing ones.
// The user's answer comes back to the activity, which this stand-in doesn't watch: the listener of
// askForPermissions is not called, and the next getPermissions reads the answer.
package expo.modules.kotlin

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

const val PERMISSIONS_REQUEST_CODE = 13

class PermissionsService(private val context: ReactContext) : Permissions {
    private val asked = mutableSetOf<String>()

    override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
        responseListener.onResult(permissions.associateWith { response(it) })

    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
        val activity = context.currentActivity ?: return
        asked += permissions
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), PERMISSIONS_REQUEST_CODE)
    }

    /** Android tells a denied permission that can still be asked by showing a rationale for it. */
    private fun response(permission: String) = when {
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED ->
            PermissionsResponse(PermissionsStatus.GRANTED, true)
        permission !in asked -> PermissionsResponse(PermissionsStatus.UNDETERMINED, true)
        else -> PermissionsResponse(PermissionsStatus.DENIED,
            context.currentActivity?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, permission) } == true)
    }
}
