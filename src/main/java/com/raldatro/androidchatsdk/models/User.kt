/*
 * Describes a user as an email and a name, both defaulting to empty strings.
 */
package com.raldatro.androidchatsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class User(
        val email: String = "",
        val name: String = ""
)
