package com.raldatro.androidchatsdk.models

/**
 * What the host gives [com.raldatro.androidchatsdk.Raldatro.initialize]: its app key, the environment
 * ("PROD" or "STAGING") and the look of the chat screen.
 */
class Settings(
    val appKey: String,
    val environment: String,
    val ui: UIConfiguration = UIConfiguration(),
)
