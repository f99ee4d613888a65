/*
 * Reports to JavaScript which biometric feature the device declares, resolving the promise with a
 * type string or null. The package manager is read from the module's React context on each call,
 * so no result is cached.
 */
package com.zendeto.authentication

import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AuthenticationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun getAvailableBiometryType(promise: Promise) {
        val packageManager = reactApplicationContext.packageManager

        // Fingerprint is checked first, so a device that declares both features resolves
        // "fingerprint".
        val possibleType = if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            "fingerprint"
        } else if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            "face"
        } else {
           // This resolves as null in JavaScript, meaning neither feature is declared.
           null 
        }
        

        promise.resolve(possibleType)
    }

    override fun getName(): String {
        return "AuthenticationModule"
    }
}
