/*
 * Serializable release quality level with translated names and descriptions, where a lower order
 * value ranks higher. The default sits at order 10000.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationQuality(
    val name: String = "",
    @SerialName("order_value") val order: Int = 0,
    val description: String = "",
    @SerialName("description_i18n") val descriptionTranslated: Map<String, String> = mapOf(),
    @SerialName("name_i18n") val nameTranslated: Map<String, String> = mapOf()
) {
    fun isBetterThan(other: ApplicationQuality): Boolean = order < other.order

    /**
     * Anything decoded with the defaults (order 0, empty name) is invalid, and so is default
     * itself, because its name is empty.
     */
    fun isValid(): Boolean = order > 0 && name.isNotEmpty()

    companion object {
        val default = ApplicationQuality(order = 10000)
    }
}
