/*
 * Holds a feed item's licensing data, decoded with kotlinx.serialization from snake_case JSON
 * keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if "license_is_required" is absent; any other missing key becomes an empty string
 * or list.
 */
@Serializable
data class RemoteFeedItemLicensing(
    @SerialName(value = "license_is_required") val required: Boolean,
    @SerialName(value = "sales_code") val salesCode: String = "",
    @SerialName(value = "is_part_of") val isPartOf: String = "",
    @SerialName(value = "sales_codes_editions") val editions: List<String> = emptyList(),
    @SerialName(value = "buy_url") val buyUrl: String = "",
    @SerialName(value = "major_release_date") val releaseDate: String = "",
)
