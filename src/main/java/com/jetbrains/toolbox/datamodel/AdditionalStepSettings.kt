package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Settings specific to an additional installation step.
 *
 * @param enabled Whether this step is enabled; defaults to true.
 */
@Serializable
data class AdditionalStepSettings(
    val enabled: Boolean = true
)
