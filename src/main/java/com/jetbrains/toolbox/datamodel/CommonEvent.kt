/*
 * Models an event as one of two sealed variants, each with an id and a replaceable JSON payload;
 * the base type is serialized through CommonEventSerializer.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = CommonEventSerializer::class)
sealed class CommonEvent {
    abstract val id: String
    abstract var data: JsonObject

    /**
     * Omitted arguments default to an empty payload and a count of one.
     */
    @Serializable
    data class CountEvent(override val id: String, override var data: JsonObject = JsonObject(mapOf()), val count: Int = 1) : CommonEvent()

    @Serializable
    data class StateEvent(override val id: String, override var data: JsonObject = JsonObject(mapOf()), val state: Boolean = true) : CommonEvent()
}
