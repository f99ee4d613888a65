/*
 * Builds the chat screen in code: onCreate lays out a horizontal header bar above a WebView, and
 * onResume and onPause track whether the screen is in the foreground. That flag lives in the
 * companion object, so every instance shares it, and other code reads it through
 * isChatActivityVisible.
 */
package com.raldatro.androidchatsdk.internal

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.raldatro.androidchatsdk.Raldatro
import com.raldatro.androidchatsdk.internal.messaging.NotificationUtils
import com.raldatro.androidchatsdk.internal.storage.Storage
import com.raldatro.androidchatsdk.models.UIHeaderConfiguration

/**
 * The chat screen: a header from the host's [UIHeaderConfiguration] above the chat page, which
 * gets the app and the user in its address. While it is shown, pushes make no notification, and
 * opening it clears the unread messages.
 */
class ChatActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no settings or no ui configuration, a default UIHeaderConfiguration is used, so the
        // header is built in every case.
        val header = Raldatro.settings?.ui?.headerConfiguration ?: UIHeaderConfiguration()
        window.statusBarColor = header.statusBarColor
        val title = TextView(this).apply {
            text = header.titleText
            setTextColor(header.titleTextColor)
            gravity = Gravity.CENTER
        }
        val close = TextView(this).apply {
            text = header.closeText
            setTextColor(header.titleTextColor)
            setOnClickListener { finish() }
        }
        val bar = LinearLayout(this).apply {
            setBackgroundColor(header.backgroundColor)
            // Width 0 with weight 1 lets the title take all the width the close label leaves.
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The title is already at index 0, so index 0 puts the close label before it and index
            // 1 puts it after.
            addView(close, if (header.closeAlignmentLeft) 0 else 1)
        }
        val page = WebView(this)
        page.settings.javaScriptEnabled = true
        // Nothing is loaded unless boot options exist and their cdn is not blank.
        Raldatro.bootOptions?.takeIf { it.cdn.isNotBlank() }?.let { boot ->
            val user = Storage.getUser(this)
            // Uri.Builder encodes each value; a missing user or field gives an empty email or name
            // parameter instead of leaving it out, so the address ends in email=&name= for no
            // user.
            page.loadUrl(Uri.parse(boot.cdn).buildUpon()
                .appendQueryParameter("appId", boot.appConfiguration.appId)
                .appendQueryParameter("email", user?.email.orEmpty())
                .appendQueryParameter("name", user?.name.orEmpty())
                .build().toString())
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            // Height 0 with weight 1 makes the page fill the height the header leaves.
            addView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    override fun onResume() {
        super.onResume()
        visible = true
        NotificationUtils.clearPushNotifications(this)
        NotificationUtils.clearUnreadMessages(this)
    }

    override fun onPause() {
        super.onPause()
        visible = false
    }

    companion object {
        /**
         * Static, so it outlives each instance; it is false until the first onResume.
         */
        private var visible = false

        fun isChatActivityVisible() = visible
    }
}
