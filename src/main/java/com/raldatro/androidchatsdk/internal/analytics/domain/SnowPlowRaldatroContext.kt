/*
 * Turns AnalyticsSessionParameters into a SnowPlow context entity under the context_raldatro
 * schema, with one payload key per parameter, named like the fields.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

/**
 * The Raldatro session the event belongs to.
 */
internal class SnowPlowRaldatroContext(private val parameters: AnalyticsSessionParameters) : SnowPlowContext {
    override val schema: String =
        "iglu:com.raldatro.sidekick.native/context_raldatro/jsonschema/1-0-0"

    /**
     * userId is put in the map even when it is null, so the key is present with a null value.
     */
    override fun selfDescribingJson(): SelfDescribingJson = SelfDescribingJson(
        schema,
        mapOf(
            "orgId" to parameters.orgId,
            "raldatroSite" to parameters.raldatroSite,
            "raldatroStage" to parameters.raldatroStage,
            "userId" to parameters.userId,
            "deviceId" to parameters.deviceId,
            "sessionId" to parameters.sessionId,
        )
    )
}
