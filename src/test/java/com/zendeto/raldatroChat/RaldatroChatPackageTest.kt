/*
 * Exercises the module of RaldatroChatPackage through a React host, with the chat SDK reset before
 * each test since its state lives in static objects. The top-level helpers hand the SDK a push
 * message, wait on the main looper for analytics events to reach a collector, and reset the SDK's
 * statics. That reset reaches the tracker's private fields by reflection. The push test links a
 * chat service to an event collector and points the SDK at the service through a system property
 * before initialize. It then checks the shown notification, the unread count and the collected
 * event.
 */
package com.zendeto.raldatroChat

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.obdevel.example.ReactHost
import com.obdevel.example.idleMainLooper
import com.obdevel.example.onWifi
import com.raldatro.androidchatsdk.Raldatro
import com.raldatro.androidchatsdk.internal.ChatActivity
import com.raldatro.androidchatsdk.internal.storage.Storage
import com.raldatro.androidchatsdk.models.User
import com.raldatro.remote.ChatServiceStub
import com.raldatro.remote.EventCollectorStub
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
// The collector stand-in is trusted through the JVM's trust store, which Conscrypt doesn't read.
@ConscryptMode(ConscryptMode.Mode.OFF)
class RaldatroChatPackageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ReactHost(app).apply { add(RaldatroChatPackage()) }

    /**
     * Runs before every test so an earlier test's initialize or user can't make this one see
     * Already initialized or an old user.
     */
    @Before
    fun freshSdk() = resetChatSdk()

    @Test
    fun initializeOnceThenAlreadyInitialized() {
        // The second initialize, even with a different flag, resolves with Already initialized
        // instead of setting up again.
        assertEquals("resolved success", host.call("RaldatroChatModule", "initialize", "app-1", false).toString())
        assertEquals("resolved Already initialized", host.call("RaldatroChatModule", "initialize", "app-1", true).toString())
    }

    @Test
    fun setUserLogsOutAPreviousUserAndRetries() {
        host.call("RaldatroChatModule", "setUser", "Ann", "ann@example.com")
        // Setting Bob while Ann is set has to log Ann out first; afterwards only Bob is stored.
        assertEquals("resolved success", host.call("RaldatroChatModule", "setUser", "Bob", "bob@example.com").toString())
        assertEquals(User("bob@example.com", "Bob"), Storage.getUser(app))
    }

    @Test
    fun openChatShowsTheChatScreenFromTheCurrentActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // openChat launches from the host's resumed activity, so the activity is resumed before
        // the call.
        host.resume(activity)
        assertEquals("resolved success", host.call("RaldatroChatModule", "openChat").toString())
        assertEquals(ChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * No activity was resumed here, so openChat rejects with this code.
     */
    @Test
    fun openChatWithoutAnActivityRejects() =
        assertEquals("RaldatroChatModule_showChat_fail", host.call("RaldatroChatModule", "openChat").rejectCode)

    @Test
    fun logOutForgetsTheUserAndTheUnreadMessages() {
        host.call("RaldatroChatModule", "initialize", "app-1", false)
        host.call("RaldatroChatModule", "setUser", "Ann", "ann@example.com")
        // The push raises the unread count, which logOut must bring back to 0.
        push(app, "Hello Ann")
        host.call("RaldatroChatModule", "logOut")
        assertNull(Storage.getUser(app))
        assertEquals(0, Raldatro.getUnreadCount(app))
    }

    @Test
    fun pushIsStoredShownCountedAndItsEventSent() {
        // The service is given the collector's host, and the chat URL property points the SDK at
        // the service, so both are set before initialize reads them.
        onWifi(app)
        val collector = EventCollectorStub().start()
        val service = ChatServiceStub("org-1", "site-1", collector.host).start()
        System.setProperty(Raldatro.CHAT_URL_PROPERTY, service.url)
        host.call("RaldatroChatModule", "initialize", "app-1", true)
        push(app, "Hello")

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Hello", shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.single().toString())
        assertEquals(1, Raldatro.getUnreadCount(app))
        // The emitter sends on its own schedule, so the test waits; the event's data records the
        // push as received in the background.
        val event = awaitEvents(collector, "event_notification_received").single()
        assertEquals(true, event["data"]!!.jsonObject["background"]!!.jsonPrimitive.boolean)
        service.stop()
        collector.stop()
    }
}

/** Hands a push from Raldatro with [body] to the SDK, as the host's Firebase messaging service does. */
fun push(app: Context, body: String) {
    // Both keys are read by the SDK: the flag marks the message as its own and body becomes the
    // shown text.
    val data = Bundle().apply { putString("RaldatroNotificationKey", "true"); putString("body", body) }
    Raldatro.handleMessageReceived(app, RemoteMessage(data))
}

/** Runs the main looper until [collector] has [count] events whose schema names [name] (30 s at most: the emitter sends every 15 s). */
fun awaitEvents(collector: EventCollectorStub, name: String, count: Int = 1): List<JsonObject> {
    // Each pass idles the main looper so queued sends can run, filters the collected events, then
    // sleeps 100 ms; 300 passes make the bound.
    repeat(300) {
        idleMainLooper()
        // Matching is a substring test on the schema as text, so any schema containing name
        // counts.
        val events = collector.events.filter { name in it["schema"].toString() }
        if (events.size >= count) return events
        Thread.sleep(100)
    }
    // On timeout the error lists every collected event, showing what did arrive.
    error("no $count $name events reached the collector; got ${collector.events}")
}

/** The SDK keeps its state in objects that outlive a test: start each test from a new install. */
fun resetChatSdk() {
    // The public state and the chat URL property are reset directly; the tracker's private statics
    // below need reflection.
    Raldatro.settings = null
    Raldatro.bootOptions = null
    Raldatro.notificationConfig = com.raldatro.androidchatsdk.models.NotificationConfig()
    System.clearProperty(Raldatro.CHAT_URL_PROPERTY)
    val tracker = Class.forName("com.raldatro.androidchatsdk.internal.analytics.TrackerManager")
    // Each field gets the value a fresh install starts with: not initialised, no event host and a
    // default config.
    val fresh = mapOf("trackerInitialized" to false, "currEventHost" to "",
        "trackerConfig" to com.raldatro.androidchatsdk.internal.analytics.TrackerConfig())
    // The event queue is cleared in place, since the tracker keeps hold of that list, so events
    // queued in an earlier test are not sent in this one.
    fresh.forEach { (name, value) -> tracker.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
    (tracker.getDeclaredField("eventQueue").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
}
