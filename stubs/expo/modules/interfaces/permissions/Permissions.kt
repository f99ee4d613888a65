// Stand-in for Expo's permission interfaces (expo-modules-core is not served compiled): the service
// that a module asks, its listener, and the answer for each permission.
package expo.modules.interfaces.permissions

interface Permissions {
    fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
    fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

interface PermissionsResponseListener {
    fun onResult(permissionsMap: Map<String, PermissionsResponse>)
}

data class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }
