/*
 * The values of one analytics session, copied one to one into SnowPlowRaldatroContext.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

internal data class AnalyticsSessionParameters(
    val orgId: String,
    val raldatroSite: String,
    val raldatroStage: String,
    val userId: String?,
    val deviceId: String,
    val sessionId: String,
)
