package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

/**
 * Serializable record holding nothing but an app identifier.
 */
@Serializable
internal data class AppConfiguration(val appId: String)
