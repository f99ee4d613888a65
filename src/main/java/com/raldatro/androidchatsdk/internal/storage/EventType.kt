/*
 * The three kinds that Event.type can take.
 */
package com.raldatro.androidchatsdk.internal.storage

enum class EventType {
    AppInitialized,
    AuthenticationSuccess,
    Message,
}
