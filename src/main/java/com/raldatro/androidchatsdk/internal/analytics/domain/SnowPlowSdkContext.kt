/*
 * Supplies a Snowplow context entity whose only field is the SDK version string, under a fixed
 * Iglu schema.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

internal class SnowPlowSdkContext : SnowPlowContext {
    override val schema: String =
        "iglu:com.raldatro.sidekick.native/context_sdk/jsonschema/1-0-0"

    override fun selfDescribingJson(): SelfDescribingJson {
        // A new map is built on each call, holding the one hard-coded version entry.
        val data: MutableMap<String, Any> = HashMap()
        data["version"] = "1.7.0"
        return SelfDescribingJson(schema, data)
    }
}
