/*
 * Wraps the host's package and version name as a SnowPlow context entity whose payload keys are
 * packageName and version.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

/**
 * The host app: its package and version.
 */
internal class SnowPlowAppContext(private val packageName: String, private val versionName: String) : SnowPlowContext {
    override val schema: String =
        "iglu:com.raldatro.sidekick.native/context_app/jsonschema/1-0-0"

    /**
     * Builds a new SelfDescribingJson on every call.
     */
    override fun selfDescribingJson(): SelfDescribingJson =
        SelfDescribingJson(schema, mapOf("packageName" to packageName, "version" to versionName))
}
