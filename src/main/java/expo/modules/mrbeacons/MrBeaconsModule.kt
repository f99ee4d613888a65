/*
 * Exposes a native module to JavaScript that checks and requests Bluetooth and location
 * permissions and starts beacon searches. A BeaconManager is built once from the system Bluetooth
 * adapter when the module is created. searchForBeacon uses it only when an activity exists and
 * every permission in the SDK-dependent list is granted, and it forwards each found beacon as an
 * enter-region event. Stopping observation of that event stops the search, and observing the
 * authorization event emits the current permission state once.
 */
package expo.modules.mrbeacons

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MrBeaconsModule : Module() {

  private var beaconManager: BeaconManager? = null
  /**
   * On Android 12 (S) and later the runtime scan and connect permissions are used, and older
   * versions use the legacy Bluetooth permissions; both sets include fine location. The checks and
   * the requests both use this same list.
   */
  private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_CONNECT)
  else
    arrayOf(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_FINE_LOCATION)


  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module.
    // The module will be accessible from `requireNativeModule('MrBeacons')` in JavaScript.
    Name("MrBeacons")

    // If the Bluetooth service is missing or is not a BluetoothManager, beaconManager stays null
    // and searchForBeacon returns without doing anything.
    OnCreate {
      (appContext.reactContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.let {
        beaconManager = BeaconManager(it.adapter)
      }
    }

    OnStartObserving(ON_AUTHORIZATIONS_CHANGE_EVENT) {
      val currentActivity = appContext.currentActivity
      if (currentActivity == null) {
        log("Activity not available")
        return@OnStartObserving
      }

      // The permission state is reported only at the moment JavaScript starts listening.
      sendEvent(ON_AUTHORIZATIONS_CHANGE_EVENT, mapOf("isAuthorized" to hasAllPermissions(currentActivity)))
    }

    OnStopObserving(ON_ENTER_BEACON_REGION_EVENT) {
      beaconManager?.stopSearch()
    }

    // Defines event names that the module can send to JavaScript.
    Events(ON_ENTER_BEACON_REGION_EVENT, ON_AUTHORIZATIONS_CHANGE_EVENT)

    Function<Any>("requestAuthorizations") {
      val currentActivity = appContext.currentActivity
      if (currentActivity == null) {
        log("Activity not available, cannot request authorizations")
        return@Function Unit
      }

      // The non-null assertion throws if no permissions manager is registered.
      val permissionsManager = appContext.permissions!!
      // This first queries the status of every permission. Permissions that are not granted but
      // can still be asked are requested together, and the result of that request is ignored.
      // Settings open only when nothing is askable and some permission cannot be asked again. For
      // example, with SCAN denied but askable and CONNECT permanently denied, only SCAN is
      // requested and settings stay closed on this call.
      permissionsManager.getPermissions(object : PermissionsResponseListener {
        override fun onResult(permissionsMap: Map<String, PermissionsResponse>) {
          val map = mutableMapOf<String, PermissionsResponse>()
          permissionsMap.forEach {
            if (it.value.status != PermissionsStatus.GRANTED && it.value.canAskAgain) {
              map[it.key] = it.value
            }
          }

          if (!map.isEmpty()) {
            permissionsManager.askForPermissions(object : PermissionsResponseListener {
              override fun onResult(permissionsMap: Map<String, PermissionsResponse>) {}
            }, *map.keys.toTypedArray())
            return
          }

          permissionsMap.forEach {
            if (!it.value.canAskAgain) {
              openAppSettings(currentActivity)
              return
            }
          }
        }

      }, *this@MrBeaconsModule.permissions)

      return@Function Unit
    }

    Function("searchForBeacon") { beaconRegion: BeaconRegion ->
      val manager = beaconManager ?: return@Function

      val currentActivity = appContext.currentActivity
      if (currentActivity == null) {
        log("Activity not available, cannot search for beacon")
        return@Function
      }

      if (!hasAllPermissions(currentActivity)) {
        log("user does not have all permissions!")
        return@Function
      }

      manager.search(
        beaconRegion,
        onBeaconFound = {
          sendEvent(ON_ENTER_BEACON_REGION_EVENT, it.toReactNativeMap())
        }
      )

      return@Function
    }
  }

  /**
   * A null context counts as unauthorized; otherwise one missing permission makes the result
   * false.
   */
  private fun hasAllPermissions(context: Context?): Boolean {
    context ?: return false
    return permissions.all {
      ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
  }

  private fun log(message: String) {
    Log.d("MrBeaconsModule", message)
  }

  /**
   * This opens the app's details screen in system settings, where permanently denied permissions
   * can be granted manually.
   */
  fun openAppSettings(context: Context?) {
    context ?: return
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.data = Uri.fromParts("package", context.getPackageName(), null)
    context.startActivity(intent)
  }
}
