/*
 * Robolectric tests of the chat SDK's rules: how two TrackerConfig values merge, how analytics
 * events wait until an event host is known, how the grouped notification is built from stored
 * agent messages, and which pushes the SDK claims. freshSdk runs before each test. It resets the
 * SDK, creates the notification channel that push() posts to, and only then sets the device and
 * session ids, so every test starts with the same identity. The tests share the application and
 * its NotificationManager. Its Robolectric shadow records each posted notification, and the
 * notification tests read those back.
 */
package com.raldatro.androidchatsdk

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.obdevel.example.onWifi
import com.raldatro.androidchatsdk.internal.ChatActivity
import com.raldatro.androidchatsdk.internal.analytics.TrackerConfig
import com.raldatro.androidchatsdk.internal.analytics.TrackerManager
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsContext
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsEventEnum
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowApiCallEvent
import com.raldatro.androidchatsdk.internal.messaging.NotificationUtils
import com.raldatro.androidchatsdk.internal.storage.Message
import com.raldatro.androidchatsdk.internal.storage.Storage
import com.raldatro.androidchatsdk.models.NotificationConfig
import com.raldatro.remote.EventCollectorStub
import com.zendeto.raldatroChat.awaitEvents
import com.zendeto.raldatroChat.push
import com.zendeto.raldatroChat.resetChatSdk
import com.google.firebase.messaging.RemoteMessage
import android.os.Bundle
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatSdkRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager lists every notification posted during a test; an empty list
     * means the SDK chose to post nothing.
     */
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun freshSdk() {
        resetChatSdk()
        NotificationUtils.createNotificationChannel(app)
        // The ids are set after resetChatSdk so the reset cannot wipe them before the test tracks
        // anything.
        TrackerManager.setDeviceId("device-1")
        TrackerManager.setSessionId("session-1")
    }

    @Test
    fun combineTakesTheOtherSetFieldsAndKeepsTheRest() {
        // The merge takes the fields the argument sets and keeps the rest. orgId "b" replaces "a",
        // eventHost "h" survives because the argument leaves it unset, and userId "u" is added.
        // The result is still incomplete, so hasEverything() is false.
        val combined = TrackerConfig(orgId = "a", eventHost = "h").combine(TrackerConfig(orgId = "b", userId = "u"))
        assertEquals(TrackerConfig(orgId = "b", eventHost = "h", userId = "u"), combined)
        assertFalse(combined.hasEverything())
    }

    @Test
    fun eventsWaitForAnEventHostThenAllGo() {
        onWifi(app)
        val collector = EventCollectorStub().start()
        val state = AnalyticsContext("app-1", false, true, false)
        // Both events are tracked while no event host is configured, so they have to be held
        // rather than sent or dropped.
        TrackerManager.track(app, SnowPlowApiCallEvent(AnalyticsEventEnum.SetUser), state)
        TrackerManager.track(app, SnowPlowApiCallEvent(AnalyticsEventEnum.Logout), state)
        TrackerManager.set(app, "user-1")
        // Setting the user alone does not release the queue; this call, which supplies the
        // collector's host, is the one after which both held events must arrive.
        TrackerManager.set(app, "org-1", "site-1", "stage-1", collector.host)

        // Waits for two event_api_call payloads and reads each event's name from data.name.
        val names = awaitEvents(collector, "event_api_call", 2).map { it["data"]!!.jsonObject["name"]!!.jsonPrimitive.content }
        // The tracker sends on its own threads: what arrives is each queued event once, in any order.
        assertEquals(listOf("logout", "setUser"), names.sorted())
        collector.stop()
    }

    @Test
    fun notificationListsTheNewestAgentMessagesFirst() {
        // With recentMessageCount = 2, the stored agent messages A and B plus the pushed C give
        // the lines C and B, newest first. The user's own message "mine" is not listed, and C is
        // also the summary text.
        Raldatro.notificationConfig = NotificationConfig(contentTitle = "Agents", recentMessageCount = 2)
        listOf(Message("A", false), Message("mine", true), Message("B", false)).forEach { Storage.addMessage(app, it) }
        push(app, "C")

        // single() also checks that the push produced exactly one notification.
        val extras = shadowOf(manager).allNotifications.single().extras
        assertEquals(listOf("C", "B"), extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        assertEquals("C", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Agents", extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
    }

    @Test
    fun aPushWithoutTheRaldatroKeyIsLeftToOthers() {
        // A push without the SDK's key is not claimed: handleMessageReceived returns false so
        // other handlers can take it.
        assertFalse(Raldatro.handleMessageReceived(app, RemoteMessage(Bundle().apply { putString("body", "x") })))
    }

    @Test
    fun onlyRaldatroPushesAreKeptAndNoneIsShownOverTheChat() {
        // The key is present but set to "false". The push is still not claimed and adds nothing to
        // the unread count.
        val other = Bundle().apply { putString("RaldatroNotificationKey", "false"); putString("body", "x") }
        assertFalse(Raldatro.handleMessageReceived(app, RemoteMessage(other)))
        assertEquals(0, Raldatro.getUnreadCount(app))

        // With ChatActivity set up and showing, a push is counted as unread but posts no
        // notification.
        Robolectric.buildActivity(ChatActivity::class.java).setup()
        push(app, "Hi")
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertEquals(1, Raldatro.getUnreadCount(app))
    }
}
