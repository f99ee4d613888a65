/*
 * Turns an analytics API name into a Snowplow self-describing JSON payload, sending the enum's
 * type value as "name" under a fixed Iglu schema.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

internal class SnowPlowApiCallEvent(private val apiName: AnalyticsEventEnum) : SnowPlowEvent {
    override fun selfDescribingJson(): SelfDescribingJson =
        SelfDescribingJson(schema, mapOf("name" to apiName.type))

    override val schema: String
        get() = "iglu:com.raldatro.sidekick.native/event_api_call/jsonschema/1-0-1"
}
