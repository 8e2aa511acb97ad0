/*
 * Serializable update filter with an optional application type and major version; its quality
 * defaults to ApplicationQuality.default at order 10000.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFilter(
    @SerialName("application_type") val applicationType: String? = null,
    val quality: ApplicationQuality = ApplicationQuality.default,
    val version: ApplicationMajorVersion? = null
)
