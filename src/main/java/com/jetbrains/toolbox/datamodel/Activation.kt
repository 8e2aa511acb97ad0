/*
 * Holds the serializable list of strings named dominates, which is empty when the field is absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Activation(
    val dominates: List<String> = listOf()
)
