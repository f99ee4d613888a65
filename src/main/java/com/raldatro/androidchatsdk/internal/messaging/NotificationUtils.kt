/*
 * Handles incoming push messages for the chat SDK and manages the one notification and channel
 * they use. handleMessageReceived accepts only flagged payloads, stores the message body and, when
 * the chat screen is hidden and the caller does not suppress it, rebuilds an inbox-style
 * notification from every stored message before tracking an analytics event. The channel id comes
 * from a string resource and is shared by channel creation, the settings screen, the enabled check
 * and posting. On Oreo and above createNotificationChannel must run before
 * isNotificationChannelEnabled looks the channel up.
 */
package com.raldatro.androidchatsdk.internal.messaging

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.raldatro.androidchatsdk.Raldatro
import com.raldatro.androidchatsdk.R
import com.raldatro.androidchatsdk.internal.ChatActivity
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowNotificationEvent
import com.raldatro.androidchatsdk.internal.storage.Message
import com.raldatro.androidchatsdk.internal.storage.Messages
import com.raldatro.androidchatsdk.internal.storage.Storage
import com.raldatro.androidchatsdk.models.NotificationConfig
import com.google.firebase.messaging.RemoteMessage

internal object NotificationUtils {
    private const val TAG = "NotificationUtils"
    /**
     * notify and cancel both use this one id, so each new post replaces the previous notification
     * and a single cancel removes it.
     */
    private const val notificationId = 44

    /**
     * This must be called in order for push notifications to work in --> Android Oreo <--
     * and above.
     */
    internal fun createNotificationChannel(context: Context) {
        // Channels exist only from Oreo on; on older releases this does nothing and the builder's
        // priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name: CharSequence = context.getString(R.string.default_notification_channel_name)
            val notificationChannelId = getChannelId(context)

            val mChannel =
                NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = "Messages from Agents"
            mChannel.setShowBadge(true);
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * On Android Oreo and above, bring the user to the settings of the notification channel.
     */
    internal fun openNotificationChannelSettings(context: Context) {
        // Opens the system settings screen for this app's package, pointed at the shared channel
        // id.
        val channelId = getChannelId(context)
        val intent: Intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        context.startActivity(intent)
    }

    /**
     * Returns false for pushes without the SDK flag and leaves them untouched; returns true once
     * the message is stored and the event tracked.
     */
    internal fun handleMessageReceived(
        context: Context,
        remoteMessage: RemoteMessage,
        suppressNotifications: Boolean
    ): Boolean {
        val data = remoteMessage.data
        // A payload without this key, or with any value other than "true" (case-insensitive),
        // means the push is not handled.
        val isFromRaldatro = data["RaldatroNotificationKey"]?.toBoolean() == true
        if (!isFromRaldatro) {
            return false
        }
        val body = data["body"]!!
        Storage.addMessage(context, Message(body, false))
        // Create a notification when the message arrives and the chat activity is not visible
        val displayNotification = !ChatActivity.isChatActivityVisible() && !suppressNotifications
        if (displayNotification) {
            // Messages are read after addMessage, so the new body is included and the notification
            // keeps showing the accumulated history until clearUnreadMessages empties storage.
            createNotificationWithMessages(context, Raldatro.notificationConfig, Storage.getMessages(context))
        }

        val event = SnowPlowNotificationEvent(displayNotification)
        Raldatro.analyticsService.track(context, event, Raldatro.getAnalyticsContext(context))
        return true
    }

    internal fun clearPushNotifications(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }


    internal fun clearUnreadMessages(context: Context) {
        Storage.clearMessages(context)
    }

    internal fun isNotificationChannelEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel the user has set to importance none counts as disabled; below Oreo the
            // app-wide notification switch decides.
            val importance = notificationManager.getNotificationChannel(getChannelId(context)).importance
            return importance != NotificationManager.IMPORTANCE_NONE
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    private fun getChannelId(context: Context) = context.getString(R.string.default_notification_channel_id)

    private fun createNotificationWithMessages(context: Context, config: NotificationConfig, messages: Messages) {
        val notificationChannelId = getChannelId(context)
        val notificationIntent = Intent(context, ChatActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("FromPushNotification", true)
        }
        // Apps targeting Android 12 must set a mutability flag, so FLAG_MUTABLE is used there;
        // earlier releases get a one-shot intent that can be sent only once.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE)
            else
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT)

        val style = NotificationCompat.InboxStyle()
        // A blank title or summary leaves the style's default in place.
        if (config.contentTitle.isNotBlank()) {
            style.setBigContentTitle(config.contentTitle)
        }
        if (config.summaryText.isNotBlank()) {
            style.setSummaryText(config.summaryText)
        }

        var messageCount = 0
        val relevantMessages = messages.messages
            .filterNot { it.isUser }
        // Example: with five non-user messages m1..m5 and recentMessageCount 3, takeLast gives
        // m3,m4,m5, and reversing lists m5,m4,m3, newest first, so messageCount becomes 3.
        val recentMessages = relevantMessages.takeLast(config.recentMessageCount).asReversed()
        recentMessages.forEach { m ->
            style.addLine(m.body)
            ++messageCount
        }

        // The collapsed text comes from the last stored message before the isUser filter, so it
        // can differ from the inbox lines.
        val builder = NotificationCompat.Builder(context, notificationChannelId)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSmallIcon(config.smallIcon)
            .setContentText(messages.messages.last().body)
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setNumber(messageCount)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }
}
