package expo.modules.mrbeacons

import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import java.util.UUID

/**
 * An iBeacon seen in a Bluetooth LE scan.
 */
data class Beacon(val uuid: String, val major: Int, val minor: Int) {
  fun toReactNativeMap(): Map<String, Any?> = mapOf("uuid" to uuid, "major" to major, "minor" to minor)

  companion object {
    private const val APPLE_COMPANY_ID = 0x004C

    /**
     * Reads the iBeacon advertisement of a scan result: type 0x02, length 0x15, then the UUID,
     * major, minor and transmit power. Null for any other device.
     */
    fun from(result: ScanResult): Beacon? {
      val data = result.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return null
      if (data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return null
      val buffer = ByteBuffer.wrap(data, 2, 20)
      val uuid = UUID(buffer.long, buffer.long).toString()
      return Beacon(uuid, buffer.short.toInt() and 0xFFFF, buffer.short.toInt() and 0xFFFF)
    }
  }
}
