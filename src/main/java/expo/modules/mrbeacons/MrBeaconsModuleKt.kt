/*
 * Shared event names used by the module to send and observe events.
 */
@file:JvmName("MrBeaconsModuleKt")

package expo.modules.mrbeacons

const val ON_AUTHORIZATIONS_CHANGE_EVENT = "onAuthorizationsChange"
const val ON_ENTER_BEACON_REGION_EVENT = "onEnterBeaconRegion"
