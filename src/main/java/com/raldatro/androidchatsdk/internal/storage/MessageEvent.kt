/*
 * Serializable event with an id, sender flag and optional content.
 */
package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

@Serializable data class MessageEvent(
    val id: String,
    val isUser: Boolean,
    val content: MessageContent? = null,
) : Event() {
    /**
     * Every instance reports the Message event type.
     */
    override val type = EventType.Message
}
