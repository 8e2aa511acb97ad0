/*
 * Serializable wrapper around an ordered list of additional install steps, which is empty when the
 * field is absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallAction(
    val steps: List<AdditionalInstallStep> = listOf()
)
