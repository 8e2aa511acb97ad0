/*
 * Converts a ValidatedFusReport to and from a JSON object, and accepts only kotlinx JSON encoders
 * and decoders. Scalar fields are read and written directly as JSON primitives. Each entry of the
 * records array goes through one shared ValidatedFusRecordSerializer, using the format's own Json
 * instance. All JSON keys and error messages come from the STRINGS table, which is built once in
 * the companion object. Both directions read the LogEvent flow markers first; deserialize may then
 * reset them, and serialize may replace the FusGroup flow groups.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonArray
import com.jetbrains.toolbox.fus.Fus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ValidatedFusReportSerializer : KSerializer<ValidatedFusReport> {
    /**
     * Reused for every record in both directions.
     */
    private val recordSerializer = ValidatedFusRecordSerializer()

    /**
     * The descriptor declares no elements, because both directions go through whole JsonElement
     * trees rather than element-by-element calls.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(STRINGS[9])

    override fun deserialize(decoder: Decoder): ValidatedFusReport {
        val flowMarkers = LogEvent.flowMarkers()
        // A non-JSON decoder is rejected with IllegalArgumentException before anything is read.
        val jsonDecoder = decoder as? JsonDecoder ?: throw IllegalArgumentException(STRINGS[1])
        val jsonMap = jsonDecoder.decodeJsonElement().jsonObject

        // Product and recorder are required: a missing key fails on the non-null assertion with
        // NullPointerException.
        val product = jsonMap[STRINGS[6]]!!.jsonPrimitive.asString()
        val recorder = jsonMap[STRINGS[12]]!!.jsonPrimitive.asString()
        val deviceElement = jsonMap[STRINGS[3]]
        // A missing device key gives one table default, while a present value for which asString
        // returns null gives another.
        val device = if (deviceElement == null) STRINGS[0] else deviceElement.jsonPrimitive.asString() ?: STRINGS[16]
        // Stays null when the key is absent; a present value that is not a JSON boolean makes
        // boolean throw.
        val internal = jsonMap[STRINGS[8]]?.jsonPrimitive?.boolean
        val records = ArrayList<ValidatedFusRecord>()
        // The records array is required, and each element is decoded with the decoder's Json
        // configuration.
        for (element in jsonMap[STRINGS[14]]!!.jsonArray) {
            records.add(jsonDecoder.json.decodeFromJsonElement(recordSerializer, element))
            // the loop stops early only when the flow markers are set
            if (flowMarkers != null) {
                break
            }
        }

        val report = ValidatedFusReport(product, device, recorder, internal, records)
        // After the report is built, the flow markers are reset to four zeros whenever FusGroup
        // flow groups exist.
        if (Fus.GroupCollection.FusGroup.flowGroups() != null) {
            LogEvent.updateFlowMarkers(IntArray(4))
        }
        return report
    }

    override fun serialize(encoder: Encoder, value: ValidatedFusReport) {
        val flowMarkers = LogEvent.flowMarkers()
        // A non-JSON encoder is rejected the same way before anything is written.
        val jsonEncoder = encoder as? JsonEncoder ?: throw IllegalArgumentException(STRINGS[13])
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                put(STRINGS[4], JsonPrimitive(value.product))
                put(STRINGS[2], JsonPrimitive(value.device))
                put(STRINGS[10], JsonPrimitive(value.recorder))
                // A null internal leaves the key out entirely rather than writing JSON null.
                if (value.internal != null) {
                    put(STRINGS[15], JsonPrimitive(value.internal))
                }
                val records = ArrayList<JsonElement>()
                for (record in value.records) {
                    records.add(jsonEncoder.json.encodeToJsonElement(recordSerializer, record))
                    // the loop stops early only when the flow markers are set
                    if (flowMarkers != null) {
                        // Before breaking, the FusGroup flow groups are replaced with five empty
                        // slots.
                        Fus.GroupCollection.FusGroup.updateFlowGroups(arrayOfNulls<Fus.GroupCollection.FusGroup>(5))
                        break
                    }
                }
                // The encoded records are added last, as one array.
                put(STRINGS[5], jsonArray(records))
            }
        )
    }

    private companion object {
        // Encrypted string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        val STRINGS: Array<String> = run {
            val decoded = arrayOfNulls<String>(18)
            var index = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 3
            var position = -1
            var key = 57
            var secondPart = false
            // Each chunk's length comes from the character right after it; when the first run
            // ends, a second run is decoded with key 59 instead of 57, and the loop then stops.
            while (true) {
                position++
                val chunk = data.substring(position, position + chunkLength)
                decoded[index++] = decode(key, prepare(chunk))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                } else if (!secondPart) {
                    data = ""
                    dataLength = data.length
                    chunkLength = 3
                    position = -1
                    key = 59
                    secondPart = true
                } else {
                    break
                }
            }
            decoded as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x55 before the shared decode step;
                // longer chunks pass through unchanged.
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and each char is XORed with key xor
                // mask; for key 57 the first and eighth characters both use 57 xor 37 = 28.
                val mask = when (i % 7) {
                    0 -> 37
                    1 -> 20
                    2 -> 65
                    3 -> 68
                    4 -> 101
                    5 -> 18
                    else -> 85
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
