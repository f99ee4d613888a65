package com.raldatro.androidchatsdk.models

/**
 * Thrown by the public calls of [com.raldatro.androidchatsdk.Raldatro] when they are made out of order.
 */
sealed class RaldatroError(message: String) : Exception(message) {
    class AlreadyInitialized : RaldatroError("Raldatro is already initialized")
    class UserAlreadyDefined : RaldatroError("A user is already set: log out first")
}
