/*
 * Packs the app id and three chat flags into a SnowPlow context entity under the context_state
 * schema.
 */
package com.raldatro.androidchatsdk.internal.analytics.domain

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson

/**
 * The state of the chat when the event happened.
 */
internal class SnowPlowStateContext(
    private val appId: String,
    private val chatDisplay: Boolean,
    private val pushNotification: Boolean,
    private val pushTokenRegistered: Boolean,
) : SnowPlowContext {
    override val schema: String =
        "iglu:com.raldatro.sidekick.native/context_state/jsonschema/1-0-0"

    /**
     * The three flags go in as Booleans, not strings, so the payload holds JSON true or false for
     * chatDisplay, pushNotification and pushTokenRegistered.
     */
    override fun selfDescribingJson(): SelfDescribingJson = SelfDescribingJson(
        schema,
        mapOf(
            "appId" to appId,
            "chatDisplay" to chatDisplay,
            "pushNotification" to pushNotification,
            "pushTokenRegistered" to pushTokenRegistered,
        )
    )
}
