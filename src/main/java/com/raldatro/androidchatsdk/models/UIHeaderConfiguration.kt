package com.raldatro.androidchatsdk.models

import android.graphics.Color
import kotlinx.serialization.Serializable

/**
 * Colors are packed ARGB ints; the background and status bar default to fully opaque green.
 */
@Serializable
class UIHeaderConfiguration(
    val titleText: String = "Sidekick Chat",
    val backgroundColor: Int = Color.argb(255, 0, 255, 0),
    val statusBarColor: Int = Color.argb(255, 0, 255, 0),
    val closeText: String = "",
    val closeAlignmentLeft: Boolean = true,
    val titleTextColor: Int = Color.WHITE,
)
