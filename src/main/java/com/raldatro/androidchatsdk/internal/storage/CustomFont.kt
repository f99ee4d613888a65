package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

/**
 * A font the chat page loads by name from a URL.
 */
@Serializable
internal data class CustomFont(val name: String, val url: String)
