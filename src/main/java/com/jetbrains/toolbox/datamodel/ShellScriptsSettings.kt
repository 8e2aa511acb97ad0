/*
 * Mutable serializable shell script settings, disabled by default and with an optional location.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ShellScriptsSettings(
    var enabled: Boolean = false,
    var location: String? = null
)
