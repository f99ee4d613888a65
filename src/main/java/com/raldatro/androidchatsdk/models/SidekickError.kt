package com.raldatro.androidchatsdk.models

/**
 * A failure the SDK reports to the host without throwing, such as a chat service that can't be reached.
 */
data class SidekickError(val message: String)
