package com.raldatro.androidchatsdk.models

/**
 * Something that happened in the SDK, named for the host (for example "initialized").
 */
data class SidekickEvent(val name: String)
