/*
 * Mutable serializable tool settings in which updating all tools automatically and restarting the
 * dock after updates are both off by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically") var updateAllAutomatically: Boolean = false,
    @SerialName("restart_dock_when_updated") var restartDockWhenUpdated: Boolean = false
)
