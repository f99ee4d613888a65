package com.raldatro.androidchatsdk.internal.analytics

import android.content.Context
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsContext
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowEvent

/**
 * Where the SDK sends its analytics: what is known of the user and the platform, and the events.
 */
internal interface AnalyticsService {
    fun set(context: Context, userId: String?)
    fun set(context: Context, orgId: String, raldatroSite: String, raldatroStage: String, eventHost: String)
    fun track(context: Context, event: SnowPlowEvent, analyticsContext: AnalyticsContext)
}
