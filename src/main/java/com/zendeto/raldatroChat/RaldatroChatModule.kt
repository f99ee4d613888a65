/*
 * Bridges a chat SDK to JavaScript through four actions. initialize configures the SDK with an app
 * key, an environment and header styling. setUser signs a user in, openChat shows the chat screen
 * and logOut signs out. Each promise-based method resolves "success" on success and otherwise
 * rejects with a code built from the module name and the action. The listener that initialize
 * registers only writes events, messages and errors to the log.
 */
package com.zendeto.raldatroChat

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.raldatro.androidchatsdk.Raldatro
import com.raldatro.androidchatsdk.models.EventInterface
import com.raldatro.androidchatsdk.models.RaldatroError
import com.raldatro.androidchatsdk.models.Settings
import com.raldatro.androidchatsdk.models.SidekickError
import com.raldatro.androidchatsdk.models.SidekickEvent
import com.raldatro.androidchatsdk.models.UIConfiguration
import com.raldatro.androidchatsdk.models.UIHeaderConfiguration
import com.raldatro.androidchatsdk.models.User

class RaldatroChatModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun initialize(appId: String, isProduction: Boolean, promise: Promise) {
        val environment = if (isProduction) "PROD" else "STAGING"
        // Settings are rebuilt on each call, and the header title and title color are fixed here
        // rather than passed in from JavaScript.
        val settings = Settings(
            appKey = appId,
            environment = environment,
            ui = UIConfiguration(
                headerConfiguration = UIHeaderConfiguration(
                    titleText = "Example Brand",
                    titleTextColor = Color.argb(255, 145, 24, 136)
                )
            )
        )

        // A new listener is created on each initialize call. It captures the module's context,
        // which onMessageReceived uses to read the unread count for the log.
        val eventInterface : EventInterface = object: EventInterface {
            override fun onEvent(event: SidekickEvent) {
                Log.d(MODULE_NAME, "EventInterface: onEvent: $event")
            }

            override fun onMessageReceived(message: String) {
                Log.d(MODULE_NAME, "EventInterface: onMessageReceived: $message")
                Log.d(MODULE_NAME, "Unread Count: ${Raldatro.getUnreadCount(reactApplicationContext)}")
            }

            override fun onError(error: SidekickError) {
                Log.e(MODULE_NAME, "EventInterface: onError: $error")
            }
        }

        try {
            Raldatro.initialize(reactApplicationContext, settings, eventInterface)
            Log.d(MODULE_NAME, "Raldatro.initialize() Okay!")
            promise.resolve("success")
        } catch (e: Exception) {
            // AlreadyInitialized resolves with "Already initialized". Any other exception rejects
            // with code "RaldatroChatModule_initialize_fail".
            if (e is RaldatroError.AlreadyInitialized) {
                Log.e(MODULE_NAME, "Raldatro.initialize() Already done! $e")
                promise.resolve("Already initialized")
                return
            }
            Log.e(MODULE_NAME, "Raldatro.initialize() Failed! $e")
            // The exception is passed as the cause of the rejection, alongside the module-prefixed
            // code.
            promise.reject("${MODULE_NAME}_initialize_fail", e)
        }
    }

    @ReactMethod
    fun setUser(name: String, email: String, promise: Promise) {
        // The email becomes the Raldatro identifier, and the name becomes the display name.
        val user = User(email = email, name = name)

        try {
            Raldatro.setUser(reactApplicationContext, user)
            Log.d(MODULE_NAME, "Raldatro.setUser() Okay!")
            promise.resolve("success")
        } catch (e: Exception) {
            if (e is RaldatroError.UserAlreadyDefined) {
                // A previous user is still signed in: log out and retry
                Log.e(MODULE_NAME, "Raldatro.setUser() UserAlreadyDefined!")
                Raldatro.logout(reactApplicationContext)
                // The retry passes along the same promise, so the caller's promise is settled
                // once, by the retried call.
                setUser(name, email, promise)
                return
            }
            Log.e(MODULE_NAME, "Raldatro.setUser() Failed!")
            promise.reject("${MODULE_NAME}_setUser_fail", e)
        }
    }

    @ReactMethod
    fun openChat(promise: Promise) {

        try {
            // A null currentActivity makes this cast throw, and that exception is caught below and
            // rejected with the showChat code.
            Raldatro.showChat(currentActivity as Context)
            Log.d(MODULE_NAME, "Raldatro.openChat() Okay!")
            promise.resolve("success")
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "Raldatro.openChat() Failed! $e")
            promise.reject("${MODULE_NAME}_showChat_fail", e)
        }
    }

    @ReactMethod
    fun logOut() {
        Raldatro.logout(reactApplicationContext);
    }

    override fun getName(): String {
        // Returning the constant keeps the JavaScript-facing name, the log tag and the rejection
        // prefix identical.
        return MODULE_NAME
    }

    companion object {
        /**
         * This name also serves as the log tag and prefixes rejection codes, e.g.
         * "RaldatroChatModule_showChat_fail".
         */
        const val MODULE_NAME = "RaldatroChatModule"
    }
}
