/*
 * Converts arbitrary event data values to and from JSON, accepting only kotlinx.serialization's
 * JSON encoder and decoder. Decoding returns the raw JsonElement tree. Encoding passes JsonElement
 * values through unchanged, wraps numbers, strings and booleans as JSON primitives and writes
 * JsonNull for any other value. Error texts and the descriptor name come from a string table built
 * in the companion at class load.
 */
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

@Serializer(forClass = Any::class)
internal class EventDataSerializer : KSerializer<Any> {
    override fun deserialize(decoder: Decoder): Any {
        // Any non-JSON format is rejected with IllegalArgumentException carrying table entry 5.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw IllegalArgumentException(
                strings[5]
            )
        // Callers get JsonObject, JsonArray or JsonPrimitive values rather than plain Kotlin
        // types.
        return jsonDecoder.decodeJsonElement()
    }

    /**
     * A class descriptor with no elements, named by table entry 0.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(strings[0])
    override fun serialize(encoder: Encoder, value: Any) {
        // Non-JSON encoders are rejected with table entry 2.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalArgumentException(
                strings[2]
            )
        // Example: 3 becomes JsonPrimitive(3), true becomes JsonPrimitive(true), and a List or
        // Map, matching none of the listed types, is written as JsonNull.
        jsonEncoder.encodeJsonElement(
            when (value) {
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonNull
            },
        )
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Unpacks the length-prefixed strings of two blobs, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            // Six slots filled in order across both blobs, indexed afterwards as 0, 2 and 5.
            val table = arrayOfNulls<String>(6)
            var index = 0
            var blob = ""
            var length = blob.length
            // The first blob starts with a 10-char entry under key 113; the second, set up below,
            // starts with a 7-char entry under key 60.
            var chunk = 10
            var key = 113
            var secondBlob = false
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, mask(blob.substring(position, position + chunk)))
                position += chunk
                // A char left after the entry holds the next entry's length as its code.
                if (position < length) {
                    chunk = blob[position].code
                    continue
                }
                // The second exhaustion ends the loop, so exactly two blobs are read.
                if (secondBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunk = 7
                key = 60
                secondBlob = true
                position = -1
            }
            return table as Array<String>
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only values shorter than two chars change, XORing that char with 0x25.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Mix cycles every seven indices, so indices 1 and 8 both use 26.
                val mix = when (index % 7) {
                    0 -> 93
                    1 -> 26
                    2 -> 41
                    3 -> 51
                    4 -> 4
                    5 -> 66
                    else -> 37
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
