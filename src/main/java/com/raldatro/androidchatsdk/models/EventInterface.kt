package com.raldatro.androidchatsdk.models

/**
 * The host's callbacks: events of the chat, messages that arrive by push, and errors.
 */
interface EventInterface {
    fun onEvent(event: SidekickEvent)
    fun onMessageReceived(message: String)
    fun onError(error: SidekickError)
}
