package com.raldatro.androidchatsdk.internal.analytics.domain

/**
 * The public calls of the SDK, as named in api-call events.
 */
internal enum class AnalyticsEventEnum(val type: String) {
    Initialize("initialize"),
    SetUser("setUser"),
    ShowChat("showChat"),
    Logout("logout"),
}
