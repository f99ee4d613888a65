/*
 * Serializable startup settings grouping a CDN string, app and platform configuration, and custom
 * fonts.
 */
package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class BootOptions (
    val cdn: String = "",
    val appConfiguration: AppConfiguration,
    val platformConfiguration: PlatformConfiguration,
    val customFonts: List<CustomFont>
)
