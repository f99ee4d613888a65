package com.raldatro.androidchatsdk.internal.analytics

/**
 *  Full set of config required for [Tracker] to initialize
 */
internal data class TrackerConfig(
    val orgId: String? = null,
    val raldatroSite: String? = null,
    val raldatroStage: String? = null,
    val eventHost: String? = null,
    val userId: String? = null,
) {
    /**
     * userId is not required; only the four fields needed to reach and label the event host are
     * checked.
     */
    fun hasEverything(): Boolean {
        return orgId != null && raldatroSite != null && raldatroStage != null && eventHost != null
    }

    /**
     * Combines the current [TrackerConfig] with [otherConfig] and returns the combined instance of [TrackerConfig].
     * Null fields in [otherConfig] will be discarded in favor of non-null fields in this [TrackerConfig] instance.
     */
    fun combine(otherConfig: TrackerConfig): TrackerConfig {
        // Non-null fields of otherConfig win and nulls fall back to this instance, so a field once
        // set can never be cleared. For example, orgId "a" here plus userId "u" there gives orgId
        // "a" and userId "u".
        return TrackerConfig(
            orgId = otherConfig.orgId ?: orgId,
            raldatroSite = otherConfig.raldatroSite ?: raldatroSite,
            raldatroStage = otherConfig.raldatroStage ?: raldatroStage,
            eventHost = otherConfig.eventHost ?: eventHost,
            userId = otherConfig.userId ?: userId,
        )
    }
}
