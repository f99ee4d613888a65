/*
 * Serializable message payload whose body becomes null when absent from input.
 */
package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

@Serializable data class MessageContent(
    val body: String? = null,
)
