/*
 * Serializable response carrying a status and pid; absent fields take defaults.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiUpdateNotificationResponse(
    val status: String = "",
    val pid: Long = 0L
)
