package com.raldatro.androidchatsdk.internal.storage

/**
 * An event that the chat page sends to the app; each kind fixes its [type].
 */
abstract class Event {
    abstract val type: EventType
}
