package com.raldatro.androidchatsdk.models

import com.raldatro.androidchatsdk.R

/**
 * How a push message is shown: the icon, the titles of the expanded view (blank keeps the
 * defaults) and how many of the latest agent messages it lists.
 */
data class NotificationConfig(
    val smallIcon: Int = R.drawable.raldatro_notification_icon,
    val contentTitle: String = "",
    val summaryText: String = "",
    val recentMessageCount: Int = 5,
)
