/*
 * Holds one extra link's type, name and target, plus translation maps stored under the serialized
 * keys name_i18n and link_i18n.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When deserialized, absent translation fields become empty maps, while type, name and link must
 * be present.
 */
@Serializable
data class ProductOverviewAdditionalLink(
    val type: String,
    val name: String,
    @SerialName("name_i18n") val nameTranslated: Map<String, String> = emptyMap(),
    val link: String,
    @SerialName("link_i18n") val linkTranslated: Map<String, String> = emptyMap()
)
