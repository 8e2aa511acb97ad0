/*
 * Mutable serializable setting that holds the active account as a string, which is empty by
 * default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSettings(
    var active: String = ""
)
