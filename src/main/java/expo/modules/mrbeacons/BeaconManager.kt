package expo.modules.mrbeacons

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/**
 * Searches for the beacons of a region with the adapter's Bluetooth LE scanner. The caller checks
 * the Bluetooth permissions first.
 */
class BeaconManager(private val adapter: BluetoothAdapter) {
  private var scan: ScanCallback? = null

  /**
   * Scans until stopSearch, calling onBeaconFound for each beacon of the region seen. A new search
   * replaces the last one.
   */
  fun search(region: BeaconRegion, onBeaconFound: (Beacon) -> Unit) {
    stopSearch()
    scan = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        Beacon.from(result)?.takeIf { region.contains(it) }?.let(onBeaconFound)
      }
    }.also { adapter.bluetoothLeScanner?.startScan(it) }
  }

  fun stopSearch() {
    scan?.let { adapter.bluetoothLeScanner?.stopScan(it) }
    scan = null
  }
}
