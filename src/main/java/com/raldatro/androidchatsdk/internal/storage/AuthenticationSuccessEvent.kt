/*
 * Serializable event marking a successful authentication, carrying the customer id.
 */
package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthenticationSuccessEvent (
    val raldatroCustomerId: String = ""
): Event() {
    override val type: EventType = EventType.AuthenticationSuccess
}
