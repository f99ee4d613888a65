/*
 * Serializable chat UI settings: fonts, optional time and date formats, and nested header
 * settings.
 */
package com.raldatro.androidchatsdk.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so serialized input may leave any of them out.
 */
@Serializable
class UIConfiguration(
    val font: String = "",
    val secondaryFont: String? = null,
    val timeFormat: String? = null,
    val dateFormat: String? = null,
    val headerConfiguration: UIHeaderConfiguration = UIHeaderConfiguration()
)
