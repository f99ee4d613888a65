package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

/**
 * Where the app's chat lives on the Raldatro platform, and the host its analytics events go to.
 */
@Serializable
internal data class PlatformConfiguration(
    val orgId: String,
    val raldatroSite: String,
    val raldatroStage: String,
    val eventHost: String,
)
