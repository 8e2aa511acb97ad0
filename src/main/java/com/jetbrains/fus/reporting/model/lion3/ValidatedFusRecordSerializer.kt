/*
 * Converts a record to and from a JSON object whose single events key holds an array. Each element
 * is decoded and encoded with LogEvent's own serializer, and the record is rebuilt through its
 * constructor, so its non-empty check runs again. Only JSON encoders and decoders are accepted.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.toolbox.datamodel.jsonArray

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ValidatedFusRecordSerializer : KSerializer<ValidatedFusRecord> {

    override val descriptor = buildClassSerialDescriptor("ValidatedFusRecord")

    override fun deserialize(decoder: Decoder): ValidatedFusRecord {
        var events = emptyList<LogEvent>()

        // Only a JSON decoder exposes the raw element tree read below, so any other format is
        // rejected with IllegalArgumentException.
        val jsonDecoder =
            decoder as? JsonDecoder ?: throw IllegalArgumentException("Error decoding FUS logs request")

        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject

        // A missing events key fails at the non-null assertion, and non-object input or a
        // non-array value fails in the accessors.
        jsonObject["events"]!!.jsonArray.forEach {
            val event = jsonDecoder.json.decodeFromJsonElement(LogEvent.serializer(), it)
            events += event
        }

        // An empty events array decodes without error here, but the record constructor then throws
        // its validation exception.
        return ValidatedFusRecord(events)
    }

    override fun serialize(encoder: Encoder, value: ValidatedFusRecord) {
        val jsonEncoder =
            encoder as? JsonEncoder ?: throw IllegalArgumentException("Error encoding FUS logs request")

        val jsonEventsElement = value.events.map { jsonEncoder.json.encodeToJsonElement(LogEvent.serializer(), it) }

        val jsonObject = buildJsonObject {
            put("events", jsonArray(jsonEventsElement))
        }

        jsonEncoder.encodeJsonElement(jsonObject)
    }
}
