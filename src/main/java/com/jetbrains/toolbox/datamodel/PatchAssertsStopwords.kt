/*
 * Holds two string lists, stdout and stderr; missing ones deserialize as empty.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PatchAssertsStopwords(
    val stdout: List<String> = emptyList(),
    val stderr: List<String> = emptyList(),
)
