/*
 * Serializable event whose only own data is its fixed AppInitialized type.
 */
package com.raldatro.androidchatsdk.internal.storage

import kotlinx.serialization.Serializable

@Serializable
internal class AppInitializedEvent : Event() {

    override val type: EventType =
        EventType.AppInitialized

}
