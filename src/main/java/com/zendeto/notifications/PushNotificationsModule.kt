/*
 * Exposes one JavaScript-callable action for app notifications, setting the badge count, which
 * clears the shown notifications or does nothing.
 */
package com.zendeto.notifications

import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PushNotificationsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    // Only a zero count is handled: it clears all shown notifications
    @ReactMethod
    fun setBadgeCount(count: Int) {
        if (count != 0) {
            return;
        }
        // The as? cast yields null if the service is not a NotificationManager, and cancelAll is
        // then skipped.
        val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancelAll()
    }

    override fun getName(): String {
        return "PushNotificationsModule"
    }
}
