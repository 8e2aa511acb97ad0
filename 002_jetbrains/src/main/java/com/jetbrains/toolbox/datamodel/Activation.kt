package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * @property dominates the application types whose projects this application also opens
 */
@Serializable
data class Activation(
    val dominates: List<String> = listOf()
)
