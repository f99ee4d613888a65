/*
 * Holds the chat SDK's process-wide state and its entry points. initialize stores the settings and
 * the event listener, prepares the notification channel and analytics ids, and then boot fetches
 * the boot options on a background thread. The result is posted to the main thread, where it
 * configures analytics and informs the listener. setUser, showChat and logout report themselves to
 * analytics, but only once settings is set.
 */
package com.raldatro.androidchatsdk

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.raldatro.androidchatsdk.internal.ChatActivity
import com.raldatro.androidchatsdk.internal.analytics.AnalyticsService
import com.raldatro.androidchatsdk.internal.analytics.TrackerManager
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsContext
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsEventEnum
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowApiCallEvent
import com.raldatro.androidchatsdk.internal.messaging.NotificationUtils
import com.raldatro.androidchatsdk.internal.storage.BootOptions
import com.raldatro.androidchatsdk.internal.storage.Storage
import com.raldatro.androidchatsdk.models.EventInterface
import com.raldatro.androidchatsdk.models.NotificationConfig
import com.raldatro.androidchatsdk.models.RaldatroError
import com.raldatro.androidchatsdk.models.Settings
import com.raldatro.androidchatsdk.models.SidekickError
import com.raldatro.androidchatsdk.models.SidekickEvent
import com.raldatro.androidchatsdk.models.User
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.Json
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The chat SDK's public calls. [initialize] comes first, once; it asks the chat service (at the
 * address in the system property [CHAT_URL_PROPERTY]) for the app's boot options, which name the
 * chat page and the host that analytics events go to.
 */
object Raldatro {
    private const val TAG = "Raldatro"
    const val CHAT_URL_PROPERTY = "raldatro.chat.url"

    /**
     * Non-null marks the SDK as initialized, and initialize checks it to refuse a second call. It
     * stays set even when boot fails or is skipped.
     */
    internal var settings: Settings? = null
    internal var eventInterface: EventInterface? = null
    /**
     * Null until boot's response is posted to the main thread. It stays null when no chat URL is
     * set or boot fails.
     */
    internal var bootOptions: BootOptions? = null
    var notificationConfig = NotificationConfig()
    internal val analyticsService: AnalyticsService = TrackerManager

    fun initialize(context: Context, settings: Settings, eventInterface: EventInterface) {
        if (this.settings != null) throw RaldatroError.AlreadyInitialized()
        val appContext = context.applicationContext
        this.settings = settings
        this.eventInterface = eventInterface
        NotificationUtils.createNotificationChannel(appContext)
        TrackerManager.setDeviceId(Storage.getDeviceId(appContext))
        TrackerManager.setSessionId(UUID.randomUUID().toString())
        // Runs after settings is assigned, because trackApiCall drops events while settings is
        // null.
        trackApiCall(appContext, AnalyticsEventEnum.Initialize)
        boot(appContext, settings)
    }

    fun setUser(context: Context, user: User) {
        // Only one user can be stored at a time. logout stores null, after which setUser works
        // again.
        if (Storage.getUser(context) != null) throw RaldatroError.UserAlreadyDefined()
        Storage.setUser(context, user)
        trackApiCall(context, AnalyticsEventEnum.SetUser)
    }

    fun showChat(context: Context) {
        context.startActivity(Intent(context, ChatActivity::class.java))
        trackApiCall(context, AnalyticsEventEnum.ShowChat)
    }

    fun logout(context: Context) {
        Storage.setUser(context, null)
        NotificationUtils.clearUnreadMessages(context)
        NotificationUtils.clearPushNotifications(context)
        trackApiCall(context, AnalyticsEventEnum.Logout)
    }

    /**
     * For the host's Firebase messaging service: Raldatro's pushes are stored and shown (true);
     * others are left to the host (false).
     */
    fun handleMessageReceived(context: Context, remoteMessage: RemoteMessage): Boolean {
        val handled = NotificationUtils.handleMessageReceived(context, remoteMessage, false)
        // The body key is asserted with !!, so a handled push without a body throws a
        // NullPointerException after NotificationUtils has already handled it.
        if (handled) eventInterface?.onMessageReceived(remoteMessage.data["body"]!!)
        return handled
    }

    /** For the host's Firebase messaging service, with each new push token. */
    fun setPushToken(context: Context, token: String) = Storage.setPushToken(context, token)

    /** The agents' messages that came since the chat was last shown. */
    fun getUnreadCount(context: Context): Int = Storage.getMessages(context).messages.count { !it.isUser }

    /**
     * appId is empty before initialize. The token flag is true whenever Storage holds any push
     * token.
     */
    internal fun getAnalyticsContext(context: Context) = AnalyticsContext(
        appId = settings?.appKey.orEmpty(),
        isChatVisible = ChatActivity.isChatActivityVisible(),
        isPushNotificationEnabled = NotificationUtils.isNotificationChannelEnabled(context),
        isPushTokenRegistered = Storage.getPushToken(context) != null,
    )

    /** Api calls are tracked from [initialize] on: the analytics context needs its channel. */
    private fun trackApiCall(context: Context, call: AnalyticsEventEnum) {
        if (settings != null) analyticsService.track(context, SnowPlowApiCallEvent(call), getAnalyticsContext(context))
    }

    private fun boot(context: Context, settings: Settings) {
        // The address comes from a JVM system property, not from settings. Without it nothing is
        // fetched, and the listener hears neither initialized nor an error.
        val chatUrl = System.getProperty(CHAT_URL_PROPERTY)
        if (chatUrl == null) {
            Log.w(TAG, "No chat service set in $CHAT_URL_PROPERTY: events stay queued")
            return
        }
        // The handler targets the main looper, so the options, the analytics setup and the
        // listener calls all land on the main thread, whatever thread initialize ran on.
        val main = Handler(Looper.getMainLooper())
        thread(name = "RaldatroBoot") {
            try {
                // Only appKey is URL-encoded; environment goes in through its string form as it
                // stands. With chatUrl C, appKey "a b" and environment E, the request goes to
                // C/boot?appId=a+b&environment=E.
                val appId = URLEncoder.encode(settings.appKey, "UTF-8")
                val text = URL("$chatUrl/boot?appId=$appId&environment=${settings.environment}").readText()
                // The default Json configuration rejects keys that BootOptions does not declare,
                // so extra fields in the response throw and reach the catch below.
                val options = Json.decodeFromString<BootOptions>(text)
                main.post {
                    bootOptions = options
                    with(options.platformConfiguration) {
                        analyticsService.set(context, orgId, raldatroSite, raldatroStage, eventHost)
                    }
                    eventInterface?.onEvent(SidekickEvent("initialized"))
                }
            } catch (e: Exception) {
                // Both network and decoding failures end here. bootOptions stays null, and the
                // listener's onError runs on the main thread.
                Log.e(TAG, "boot failed: $e")
                main.post { eventInterface?.onError(SidekickError("Chat service unreachable: $e")) }
            }
        }
    }
}
