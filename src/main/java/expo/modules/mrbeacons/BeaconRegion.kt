package expo.modules.mrbeacons

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The beacons searched for: those with this UUID, and with this major and minor where given.
 */
class BeaconRegion : Record {
  @Field
  val uuid: String = ""

  @Field
  val major: Int? = null

  @Field
  val minor: Int? = null

  fun contains(beacon: Beacon) = beacon.uuid.equals(uuid, ignoreCase = true) &&
    (major == null || major == beacon.major) && (minor == null || minor == beacon.minor)
}
