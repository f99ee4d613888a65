package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

/**
 * Data sent along with events, under its schema.
 */
internal interface SnowPlowContext {
    val schema: String
    fun selfDescribingJson(): SelfDescribingJson
}
