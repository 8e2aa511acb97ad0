/*
 * Holds rule data decoded from JSON; any absent key falls back to an empty list or object.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * SerialName maps the snake_case keys event_id and event_data to these properties.
 */
@Serializable
data class Rules(
    @SerialName("event_id") val eventId: List<String> = listOf(),
    @SerialName("event_data") val eventData: JsonObject = JsonObject(mapOf()),
    val enums: JsonObject = JsonObject(mapOf()),
    val regexps: JsonObject = JsonObject(mapOf()),
)
