package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * @property active the id of the active account
 */
@Serializable
data class JetBrainsAccountSettings(
    var active: String = ""
)
