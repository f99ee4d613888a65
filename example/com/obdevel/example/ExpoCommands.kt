package com.obdevel.example

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import com.afterpay.android.Afterpay
import expo.modules.kotlin.jni.JavaScriptFunction
import expo.modules.mrafterpay.MrAfterpayModule
import expo.modules.mrbeacons.MrBeaconsModule
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

/** A beacon nearby advertises as an iBeacon: the device's Bluetooth LE scanner will see it. */
fun beaconNearby(context: Context, uuid: String, major: Int, minor: Int) {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val id = UUID.fromString(uuid)
    val ad = ByteBuffer.allocate(30).put(byteArrayOf(26, 0xFF.toByte(), 0x4C, 0, 2, 0x15))
        .putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
        .putShort(major.toShort()).putShort(minor.toShort()).put(-59).array()
    val device = adapter.getRemoteDevice("00:11:22:33:44:%02X".format(minor and 0xFF))
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(ad), -60, 0))
}

/**
 * What an activity asked Android for (the permissions requested; the user then dismisses the
 * dialog) or opened (the action), if anything.
 */
fun requestedOrOpened(activity: Activity): Any? = shadowOf(activity).nextStartedActivity?.let {
    val requested = it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: return@let it.action
    shadowOf(activity).receiveResult(it, Activity.RESULT_CANCELED, null)
    requested.toList()
}

/** The Expo side of the host example: each command calls an Expo module as JS would. */
fun expoCommands(app: Application, react: ReactHost): Map<String, (List<String>) -> Any?> {
    val expo = ExpoHost(react)
    expo.add(MrAfterpayModule())
    expo.add(MrBeaconsModule())
    val callbacks = listOf("onSuccess", "onError", "onCancel").map { name ->
        JavaScriptFunction<String> { println("  JS $name$it") }
    }
    val permissions = { words: List<String> -> words.map { "android.permission.$it" }.toTypedArray() }
    fun eventsOf(run: () -> Unit): String {
        val before = react.deviceEvents().size
        run()
        return "events: ${react.deviceEvents().drop(before)}"
    }
    return mapOf(
        // mrafterpay-setup <min> <max> <environment>: JS sets up the checkout; prints the settings
        "mrafterpay-setup" to { w ->
            expo.call("MrAfterpay", "setup", mapOf("minAmount" to w[0].toDouble(), "maxAmount" to w[1].toDouble(), "environment" to w[2]))
            Afterpay.configuration
        },
        // mrafterpay-checkout <token>: JS opens the checkout; its callbacks print what they get
        "mrafterpay-checkout" to { w ->
            expo.call("MrAfterpay", "checkout", w[0], *callbacks.toTypedArray())
            val started = react.context.currentActivity?.let { shadowOf(it).peekNextStartedActivityForResult() }
            "started: ${started?.intent?.component?.className} for ${started?.requestCode}"
        },
        // grant <permission...>: the user grants these (names as in android.Manifest.permission)
        "grant" to { w -> shadowOf(app).grantPermissions(*permissions(w)); "granted" },
        // rationale <permission...>: Android would explain these before asking again
        "rationale" to { w -> permissions(w).forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }; "set" },
        // beacons-authorize: JS asks for the Bluetooth permissions; prints what Android was asked, or the screen opened
        "beacons-authorize" to { _ ->
            val activity = react.context.currentActivity ?: error("no activity")
            expo.call("MrBeacons", "requestAuthorizations")
            requestedOrOpened(activity)
        },
        // beacon <uuid> <major> <minor>: a beacon nearby advertises
        "beacon" to { w -> beaconNearby(app, w[0], w[1].toInt(), w[2].toInt()); "advertising" },
        // beacons-search <uuid> [major] [minor]: JS searches for the region's beacons; prints the events
        "beacons-search" to { w ->
            val region = mapOf("uuid" to w[0], "major" to w.getOrNull(1)?.toDouble(), "minor" to w.getOrNull(2)?.toDouble())
            eventsOf { expo.call("MrBeacons", "searchForBeacon", region.filterValues { it != null }) }
        },
        // beacons-observe <event> / beacons-unobserve <event>: JS adds its first / removes its last listener
        "beacons-observe" to { w -> eventsOf { expo.observe("MrBeacons", w[0]) } },
        "beacons-unobserve" to { w ->
            expo.observe("MrBeacons", w[0], start = false)
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            "scans: ${shadowOf(adapter.bluetoothLeScanner).activeScans.size}"
        },
    )
}
