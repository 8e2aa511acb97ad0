/*
 * Serializable model holding a list of names, read from the "used_names" key and empty when it is
 * missing.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomNamesModel(
    @SerialName("used_names") val usedNames: List<String> = emptyList()
)
