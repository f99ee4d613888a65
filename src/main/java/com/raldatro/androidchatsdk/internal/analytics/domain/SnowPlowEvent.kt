package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

/**
 * An analytics event: its data under its schema.
 */
internal interface SnowPlowEvent {
    val schema: String
    fun selfDescribingJson(): SelfDescribingJson
}
