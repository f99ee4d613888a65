package com.obdevel.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.raldatro.androidchatsdk.Raldatro
import com.raldatro.androidchatsdk.internal.ChatActivity
import com.raldatro.remote.ChatServiceStub
import com.raldatro.remote.EventCollectorStub
import com.zendeto.raldatroChat.RaldatroChatPackage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The chat commands of the host example: RaldatroChatModule through its package, as JS calls it,
 * and Raldatro's pushes as the host's Firebase messaging service hands them on. The chat service
 * and the analytics collector are the stand-ins in stubs/com/raldatro/remote, on this machine.
 */
fun chatCommands(app: Application, react: ReactHost): Map<String, (List<String>) -> Any?> {
    react.add(RaldatroChatPackage())
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    var collector: EventCollectorStub? = null
    return mapOf(
        // chatService <orgId> <site>: starts the stand-ins and points the SDK at the chat service
        "chatService" to { words ->
            onWifi(app)
            val events = EventCollectorStub().start().also { collector = it }
            val service = ChatServiceStub(words[0], words[1], events.host).start()
            System.setProperty(Raldatro.CHAT_URL_PROPERTY, service.url)
            "chat service ${service.url}, collector ${events.host}"
        },
        // chatInit <appId> <isProduction>: then waits (5 s at most) for the chat service's answer
        "chatInit" to { words ->
            val result = react.call("RaldatroChatModule", "initialize", words[0], words[1])
            for (i in 0 until 50) { idleMainLooper(); if (Raldatro.bootOptions != null) break; Thread.sleep(100) }
            "$result; boot options ${Raldatro.bootOptions}"
        },
        // chatUser <name> <email>
        "chatUser" to { words -> react.call("RaldatroChatModule", "setUser", words[0], words[1]) },
        // chatOpen: from a resumed activity of the host; prints the chat screen's title and page
        "chatOpen" to { _ ->
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            react.resume(activity)
            val result = react.call("RaldatroChatModule", "openChat")
            shadowOf(Looper.getMainLooper()).idle()
            val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val views = generateSequence(listOf(chat.findViewById<View>(android.R.id.content))) { level ->
                level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) } }.ifEmpty { null }
            }.flatten().toList()
            val header = views.filterIsInstance<TextView>().map { it.text }.filter { it.isNotBlank() }
            "$result; chat screen header $header, page ${shadowOf(views.filterIsInstance<WebView>().single()).lastLoadedUrl}"
        },
        // chatLogout
        "chatLogout" to { _ -> react.call("RaldatroChatModule", "logOut"); "unread ${Raldatro.getUnreadCount(app)}" },
        // chatPush <text>: a push from Raldatro arrives
        "chatPush" to { words ->
            val data = Bundle().apply { putString("RaldatroNotificationKey", "true"); putString("body", words.joinToString(" ")) }
            Raldatro.handleMessageReceived(app, RemoteMessage(data))
            val lines = shadowOf(notifications).allNotifications.map { it.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.toList() }
            "notification lines $lines, unread ${Raldatro.getUnreadCount(app)}"
        },
        // chatEvents <count>: waits (30 s at most) for that many events at the collector
        "chatEvents" to { words ->
            val events = collector ?: error("start chatService first")
            for (i in 0 until 300) {
                idleMainLooper()
                if (events.events.size >= words[0].toInt()) break
                Thread.sleep(100)
            }
            events.events.joinToString("\n  ")
        },
    )
}

/** Runs the main looper's tasks. */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** The device is on Wi-Fi, with the network info a device gives (Robolectric's has no type name). */
fun onWifi(app: Context) {
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED)
    ReflectionHelpers.setField(info, "mTypeName", "WIFI")
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(info)
}
