/*
 * Checks the Expo MrBeacons module against Robolectric's Bluetooth and permission shadows.
 * searchForBeacon scans only with all three permissions granted, and it reports matching beacons
 * as events. requestAuthorizations asks only for permissions that can still be asked, or else
 * opens app settings. Observing events either reports authorization or stops the scan.
 */
package expo.modules.mrbeacons

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.content.Context
import android.provider.Settings
import com.obdevel.example.ExpoHost
import com.obdevel.example.ReactHost
import com.obdevel.example.beaconNearby
import com.obdevel.example.requestedOrOpened
import com.obdevel.example.startActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MrBeaconsModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val react = ReactHost(app)
    /**
     * requestAuthorizations goes through this activity, which requestedOrOpened then inspects.
     */
    private val activity = react.startActivity()
    private val expo = ExpoHost(react).apply { add(MrBeaconsModule()) }
    /**
     * A getter, so each read sees the scanner's active scans at that moment.
     */
    private val scans
        get() = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner).activeScans
    private val uuid = "fda50693-a4e2-4fb1-afcf-c6eb07647825"

    private fun search(region: Map<String, Any>) = expo.call("MrBeacons", "searchForBeacon", region)

    /**
     * Returns what the call left on the activity: the permissions requested, the settings action
     * opened, or null when nothing happened.
     */
    private fun requestAuthorizations(): Any? {
        expo.call("MrBeacons", "requestAuthorizations")
        return requestedOrOpened(activity)
    }

    @Test
    fun onCreateTakesTheAdapterThatSearchScansWith() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT)
        search(mapOf("uuid" to uuid))
        assertEquals(1, scans.size)
    }

    @Test
    fun requestAuthorizationsAsksOnlyWhatCanStillBeAsked() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Location is already granted, so only the two Bluetooth permissions are requested.
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), requestAuthorizations())
        // Denied once: only a permission that Android would explain can be asked again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true)
        assertEquals(listOf(BLUETOOTH_SCAN), requestAuthorizations())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, false)
        // With no rationale to show, the permissions left can't be asked for, so the app details
        // settings are opened instead.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, requestAuthorizations())
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Once all are granted nothing is requested or opened.
        assertEquals(null, requestAuthorizations())
    }

    @Test
    fun searchForBeaconSendsTheBeaconsOfTheRegion() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT)
        beaconNearby(app, uuid, 10, 7)
        beaconNearby(app, uuid, 11, 8)
        beaconNearby(app, "00000000-a4e2-4fb1-afcf-c6eb07647825", 10, 9)
        // Only the first beacon matches: the uuid is compared without case, 10.0 from JavaScript
        // matches major 10, and the event carries the lowercase uuid.
        search(mapOf("uuid" to uuid.uppercase(), "major" to 10.0))
        assertEquals(listOf(ON_ENTER_BEACON_REGION_EVENT to mapOf("uuid" to uuid, "major" to 10, "minor" to 7)), react.deviceEvents())
    }

    @Test
    fun searchNeedsEveryPermission() {
        // Without BLUETOOTH_CONNECT no scan starts.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION)
        search(mapOf("uuid" to uuid))
        assertEquals(0, scans.size)
    }

    @Test
    fun observingAuthorizationsSendsTheCurrentState() {
        expo.observe("MrBeacons", ON_AUTHORIZATIONS_CHANGE_EVENT)
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT)
        // Each observe sends the state at that moment: false before the grants, true after.
        expo.observe("MrBeacons", ON_AUTHORIZATIONS_CHANGE_EVENT)
        assertEquals(listOf(false, true).map { ON_AUTHORIZATIONS_CHANGE_EVENT to mapOf("isAuthorized" to it) }, react.deviceEvents())
    }

    @Test
    fun stopObservingBeaconEventsStopsTheScan() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT)
        search(mapOf("uuid" to uuid))
        // Stopping observation of the enter-region event ends the scan the search started.
        expo.observe("MrBeacons", ON_ENTER_BEACON_REGION_EVENT, start = false)
        assertEquals(0, scans.size)
    }
}
