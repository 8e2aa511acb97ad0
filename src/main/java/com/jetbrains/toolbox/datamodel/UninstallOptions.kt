/*
 * Serializable uninstall options that carry optional feedback, null by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class UninstallOptions(
    val feedback: UninstallFeedback? = null
)
