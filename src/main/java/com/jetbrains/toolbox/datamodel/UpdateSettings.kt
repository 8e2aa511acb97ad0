/*
 * Holds serializable update preferences: an update filter, plus automatic installation under the
 * key install_automatically, on by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettings(
  var filter: UpdateFilter = UpdateFilter(),
  @SerialName("install_automatically")
  var installAutomatically: Boolean = true
)
