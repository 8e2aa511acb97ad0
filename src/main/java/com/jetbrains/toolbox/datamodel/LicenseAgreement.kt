/*
 * Wraps any JSON object as a license agreement and serializes it as that bare object. The
 * companion serves as its own KSerializer and reuses JsonObject's descriptor and serializer, so
 * the wrapper adds no extra nesting in JSON.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

@Serializable(with = LicenseAgreement.Companion::class)
data class LicenseAgreement(val content: JsonObject) {
    companion object : KSerializer<LicenseAgreement> {
        override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: LicenseAgreement) =
            encoder.encodeSerializableValue(JsonObject.serializer(), value.content)

        /**
         * Works only with JSON decoders, since JsonObject's serializer cannot read from any other
         * format.
         */
        override fun deserialize(decoder: Decoder): LicenseAgreement =
            LicenseAgreement(decoder.decodeSerializableValue(JsonObject.serializer()))
    }
}
