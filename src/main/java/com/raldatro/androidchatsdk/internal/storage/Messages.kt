package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

/**
 * The messages kept since the chat was last opened, oldest first.
 */
@Serializable
data class Messages(val messages: List<Message> = emptyList())
