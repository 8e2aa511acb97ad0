/*
 * Serializable product overview: an HTML description, its translations keyed by string, and
 * additional links. Each of these is empty when absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductOverview(
    @SerialName("html_description") val htmlDescription: String = "",
    @SerialName("html_description_i18n") val htmlDescriptionTranslated: Map<String, String> = mapOf(),
    @SerialName("additional_links") val additionalLinks: List<ProductOverviewAdditionalLink> = listOf()
)
