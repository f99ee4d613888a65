package com.obdevel.example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import com.zendeto.authentication.AuthenticationPackage
import com.zendeto.notifications.NotificationsPackage
import org.robolectric.Shadows.shadowOf

/** The React Native side of the host example: each command calls a module as JS would. */
fun reactCommands(app: Application, react: ReactHost): Map<String, (List<String>) -> Any?> {
    react.add(AuthenticationPackage())
    react.add(NotificationsPackage())
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return mapOf(
        // biometry [fingerprint] [face]: the device's features, then the module's answer
        "biometry" to { features ->
            val pm = shadowOf(app.packageManager)
            pm.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, "fingerprint" in features)
            pm.setSystemFeature(PackageManager.FEATURE_FACE, "face" in features)
            react.call("AuthenticationModule", "getAvailableBiometryType")
        },
        // notify <text>: the device shows a notification
        "notify" to { words ->
            val n = NotificationCompat.Builder(app, "default").setContentText(words.joinToString(" "))
                .setSmallIcon(android.R.drawable.ic_dialog_info).build()
            notifications.notify(shadowOf(notifications).allNotifications.size + 1, n)
            "shown: ${shadowOf(notifications).allNotifications.size}"
        },
        // badge <count>: JS sets the badge count
        "badge" to { words ->
            react.call("PushNotificationsModule", "setBadgeCount", words[0])
            "shown: ${shadowOf(notifications).allNotifications.size}"
        },
    )
}
