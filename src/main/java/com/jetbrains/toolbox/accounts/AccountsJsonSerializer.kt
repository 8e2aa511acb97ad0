/*
 * Converts AccountsJson to and from a JSON object whose one entry holds the account list, and
 * works only with JSON encoders and decoders. Writing encodes the whole list at once through
 * jsonx. Reading takes the array out of the object and decodes each element on its own, so a bad
 * entry is logged and dropped instead of failing the whole read. Every key and message comes from
 * a string table that decodeStrings builds once, when the object is first used. That table is
 * declared before descriptor so it is filled before the descriptor's name is read from it.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.tinylog.kotlin.Logger
import kotlin.reflect.typeOf

object AccountsJsonSerializer : KSerializer<AccountsJson> {
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[5])

    override fun serialize(encoder: Encoder, value: AccountsJson) {
        // Only a JsonEncoder can write a JsonElement directly, so any other encoder is rejected
        // with an exception.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException(strings[9])
        jsonEncoder.encodeJsonElement(JsonObject(mapOf<String, JsonElement>(strings[3] to jsonx.encodeToJsonElement(ListSerializer(Account.serializer()), value.accounts))))
    }

    override fun deserialize(decoder: Decoder): AccountsJson {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException(strings[4])
        val element = jsonDecoder.decodeJsonElement() as? JsonObject ?: throw SerializationException(strings[7])
        // The safe cast gives null when the key is absent or holds something other than an array;
        // the next line then returns an AccountsJson with an empty list.
        val jsonArray = element[strings[0]] as? JsonArray
        return AccountsJson(jsonArray?.mapNotNull { tryToDeserializeAccount(it) } ?: emptyList())
    }

    /**
     * Catches every Throwable, logs the element with the error message, and returns null so that
     * mapNotNull in deserialize skips that element.
     */
    private fun tryToDeserializeAccount(json: JsonElement): Account? {
        return try {
            @Suppress("UNCHECKED_CAST")
            val serializer = jsonx.serializersModule.serializer(typeOf<Account>()) as KSerializer<Account>
            jsonx.decodeFromJsonElement(serializer, json)
        } catch (e: Throwable) {
            Logger.warn(strings[10] + json + strings[1] + e.message)
            null
        }
    }

    // Unpacks the string table from two length-prefixed segments, each XOR-decoded with its own key
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(11)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 8
        var pos = -1
        var key = 18
        var secondSegment = false
        while (true) {
            // Steps past the length character read at the end of the previous pass; starting at -1
            // makes the first chunk begin at index 0.
            pos++
            result[count++] = xorDecode(key, toChars(packed.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = packed[pos].code
                continue
            }
            // Once the first segment runs out, the loop resets packed, the chunk length and the
            // key for the second segment; reaching the end of the second segment stops it. Each
            // decoded chunk fills the next slot of result.
            if (secondSegment) break
            packed = ""
            length = packed.length
            chunkLength = 36
            pos = -1
            key = 11
            secondSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A chunk of a single character gets an extra XOR with 2 before the shared decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 2).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven characters and is combined with the segment's key, so
            // how a character decodes depends on its position and on which segment it is in.
            val mask = when (i % 7) {
                0 -> 4
                1 -> 96
                2 -> 47
                3 -> 71
                4 -> 123
                5 -> 36
                else -> 2
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance for each decoded string.
        return String(chars).intern()
    }
}
