/*
 * Serializable channel settings with an optional hive and an optional active build, both null by
 * default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSharperChannelSettings(
    val hive: String? = null,
    @SerialName("active_build") val activeBuild: String? = null
)
