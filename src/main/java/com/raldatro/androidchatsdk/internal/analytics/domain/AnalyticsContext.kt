package com.raldatro.androidchatsdk.internal.analytics.domain

/**
 * The SDK's state at the moment an event is tracked.
 */
internal data class AnalyticsContext(
    val appId: String,
    val isChatVisible: Boolean,
    val isPushNotificationEnabled: Boolean,
    val isPushTokenRegistered: Boolean,
)
