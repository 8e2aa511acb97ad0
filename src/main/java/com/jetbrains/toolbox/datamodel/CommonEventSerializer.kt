/*
 * Reads and writes CommonEvent values as JSON objects, picking the concrete subtype on read by
 * whether one key is present and writing three fields per subtype. Field names, error messages and
 * the descriptor's serial name all come from a fourteen-entry table that decodeStrings fills when
 * the object initializes, using a length-prefixed segment walk and positional XOR like the one in
 * Chunk.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Hand-written JSON serializer for [CommonEvent].
 * An object that contains a particular key is read as a [CommonEvent.CountEvent], any other object
 * as a [CommonEvent.StateEvent].
 */
object CommonEventSerializer : KSerializer<CommonEvent> {

    /**
     * Declared before descriptor so the table is filled before buildClassSerialDescriptor reads
     * it; property initializers run in declaration order.
     */
    private val strings: Array<String> = decodeStrings()

    // The strings are stored XOR-encoded in two parts
    private fun decodeStrings(): Array<String> {
        val strings = Array(14) { "" }
        var i = 0
        var encodedStringIndex = -1
        var keyChar = 36
        val stringEncodingKey = 107
        var encodedString = ""
        var encodedStringLen = encodedString.length
        var secondPart = false
        while (true) {
            // Skips the length character ahead of each segment; the first segment's length is
            // keyChar's starting value.
            encodedStringIndex++
            val encodedSubstring = encodedString.substring(encodedStringIndex, encodedStringIndex + keyChar)
            val decoded = decryptString(stringEncodingKey,  encodedSubstring.toCharArrayAdjusted())
            strings[i++] = decoded
            encodedStringIndex += keyChar
            if (encodedStringIndex < encodedStringLen) {
                keyChar = encodedString[encodedStringIndex].code
                continue
            }
            if (secondPart) break

            // Unlike in Chunk, the key stays 107 for the second part; only the starting segment
            // length changes, to 43.
            secondPart = true
            encodedString = ""
            encodedStringLen = encodedString.length
            keyChar = 43
            encodedStringIndex = -1
        }

        return strings
    }

    private fun String.toCharArrayAdjusted(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            // One-character segments get an extra XOR with 0x72 before the masks.
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 91
                1 -> 79
                2 -> 87
                3 -> 96
                4 -> 97
                5 -> 81
                else -> 114
            }
            // At index 0 with key 107 the mask is 91, so the character is XORed with 48.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[12])

    override fun deserialize(decoder: Decoder): CommonEvent {
        // Only JSON formats are accepted, since choosing the subtype needs the whole object as a
        // tree.
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException(strings[5])
        val element = jsonDecoder.decodeJsonElement()
        val jsonObject = element as? JsonObject ?: throw SerializationException(strings[13])

        // This key alone decides the subtype; the object is then decoded with that subtype's
        // generated serializer.
        return if (strings[2] in jsonObject) {
            jsonDecoder.json.decodeFromJsonElement(CommonEvent.CountEvent.serializer(), jsonObject)
        } else {
            jsonDecoder.json.decodeFromJsonElement(CommonEvent.StateEvent.serializer(), jsonObject)
        }
    }

    override fun serialize(encoder: Encoder, value: CommonEvent) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException(strings[0])
        // The maps hold JsonElement values, so data is placed as is; the when has no else branch,
        // so it compiles only while these two cases cover every CommonEvent subtype.
        jsonEncoder.encodeJsonElement(
            when (value) {
                is CommonEvent.CountEvent -> JsonObject(mapOf(
                    strings[6] to JsonPrimitive(value.id),
                    strings[10] to value.data,
                    strings[11] to JsonPrimitive(value.count),
                ))
                is CommonEvent.StateEvent -> JsonObject(mapOf(
                    strings[8] to JsonPrimitive(value.id),
                    strings[1] to value.data,
                    strings[4] to JsonPrimitive(value.state),
                ))
            }
        )
    }
}
