/*
 * Describes a service as a serializable data class whose snake_case JSON keys map onto Kotlin
 * properties.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("RedundantNullableReturnType", "RedundantVisibilityModifier",
    "RemoveRedundantQualifierName", "RemoveExplicitTypeArguments")
/**
 * Only id has no default, so decoding fails without it; a missing iconUrl stays null and other
 * absent fields take their defaults.
 */
public data class ServiceInfo(
    val id: String,
    val name: String = "",
    val description: String = "",
    @SerialName(value = "description_i18n") val descriptionTranslated: Map<String, String> = emptyMap(),
    @SerialName(value = "icon_url")    // optional
    val iconUrl: String? = null,       // optional
    @SerialName(value = "product_overview") val productOverview: ProductOverview = ProductOverview(),
)
