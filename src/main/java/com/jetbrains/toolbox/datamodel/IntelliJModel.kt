/*
 * Serializable record of an optional xmx, a default xmx and a data location, under snake_case
 * keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJModel(
  var xmx: String? = null,
  @SerialName("default_xmx") val defaultXmx: String = "",
  @SerialName("data_location") var dataLocation: String = "",
)
