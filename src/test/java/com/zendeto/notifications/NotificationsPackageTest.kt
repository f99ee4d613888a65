/*
 * Posts two notifications and then calls setBadgeCount twice. A non-zero count is expected to
 * leave the shown notifications alone, while a count of 0 is expected to cancel them all.
 */
package com.zendeto.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.obdevel.example.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsPackageTest {
    @Test
    fun onlyZeroClearsShownNotifications() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(1, Notification())
        manager.notify(2, Notification())
        val host = ReactHost(app).apply { add(NotificationsPackage()) }

        // 5 stands for any non-zero count, after which both notifications must still be showing.
        host.call("PushNotificationsModule", "setBadgeCount", 5)
        assertEquals(2, shadowOf(manager).allNotifications.size)
        // Only 0 clears, and it clears every notification, not just one.
        host.call("PushNotificationsModule", "setBadgeCount", 0)
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
