/*
 * Builds a Snowplow self-describing event for a received push, carrying only a "background" flag
 * under a fixed Iglu schema.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

internal class SnowPlowNotificationEvent(private val background: Boolean) : SnowPlowEvent {
    /**
     * NotificationUtils passes whether it displayed a notification as this flag.
     */
    override fun selfDescribingJson(): SelfDescribingJson =
        SelfDescribingJson(schema, mapOf("background" to background))

    override val schema: String
        get() = "iglu:com.raldatro.sidekick.native/event_notification_received/jsonschema/1-0-0"
}
