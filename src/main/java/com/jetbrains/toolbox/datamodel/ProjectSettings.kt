/*
 * Holds serializable per-project settings, where missing fields fall back to the defaults given
 * below.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The open field is read and written under the key default_open_item.
 */
@Serializable
data class ProjectSettings (
    var favorite: Boolean = false,
    var hidden: String = "",
    @SerialName("default_open_item")var open: ApplicationIdAndChannel? = null
)
