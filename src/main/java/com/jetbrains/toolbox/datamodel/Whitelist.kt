/*
 * Serializable holder for a required group list; rules and version may be omitted when decoding.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Whitelist(
    val groups: List<WhitelistGroup>,
    val rules: Rules? = null,
    val version: String = ""
)
