/*
 * Checks a JSON query against a map of properties and returns the failure messages it collects. It
 * returns a single fixed message instead when the query cannot be applied. Operator names and
 * messages come from a string table built once per class load by XOR-decoding packed chunks. Each
 * query key must name a property. An object value maps operator names to operands, while a plain
 * value is checked with one fixed operator.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

const val ERROR_MESSAGE: String = "Bd,<IXHVr|eOrN";

class Query(private val properties: Map<String, Any> = emptyMap()) {
    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Compares string forms lexicographically, so 10 is not at least 9, because "10" sorts
         * before "9".
         */
        private val isAtLeast = { a: Any, b: Any -> a.toString() >= b.toString() }
        private val isEqual = { a: Any, b: Any -> a == b }

        // The string table is decoded in two passes, each with its own key.
        private fun decodeStrings(): Array<String> {
            // The table has 15 slots, which the two passes fill in order through count.
            val table = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 5
            var offset = -1
            var key = 87
            while (true) {
                offset++
                table[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                // Finishing the second pass ends decoding. After the first pass, the loop restarts
                // on the second data with key 72 and a first chunk length of 6.
                if (key == 72) break
                data = ""
                length = data.length
                chunkLength = 6
                offset = -1
                key = 72
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char chunk gets an extra XOR with 0x5e before the per-position masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The seven masks repeat along the chunk, and each is combined with the pass key,
                // so position i uses key xor mask(i % 7).
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 103
                    2 -> 29
                    3 -> 73
                    4 -> 83
                    5 -> 30
                    else -> 94
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    /**
     * Maps decoded operator names to checks. The first two use string order and equality, and the
     * other four use the typed ordering of compareTo.
     */
    private val operators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[14] to isAtLeast,
        strings[5] to isEqual,
        strings[9] to { a: Any, b: Any -> compareTo(a, b) > 0 },
        strings[12] to { a: Any, b: Any -> compareTo(a, b) >= 0 },
        strings[11] to { a: Any, b: Any -> compareTo(a, b) < 0 },
        strings[4] to { a: Any, b: Any -> compareTo(a, b) <= 0 }
    )

    fun evaluate(query: JsonObject): List<String> {
        // A null result skips one operator entirely and lets failures accumulate. A non-null
        // result stops a key at its first failure.
        val toResolve: String? = ApplicationManagerImpl.XmlUtilExa()
        val errors = mutableListOf<String>()
        for (key in query.keys) {
            // An unknown key aborts the whole evaluation with one fixed message and discards the
            // errors gathered so far.
            if (!properties.keys.contains(key)) return listOf(strings[10])
            val values = query[key]
            if (values is JsonObject) {
                var interrupted = false
                for (operator in values.keys) {
                    if (operator == strings[6] && toResolve == null) continue
                    // An unknown operator likewise aborts with one fixed message.
                    if (operator !in operators) return listOf(strings[8])
                    val opFn = operators.getValue(operator)
                    val propertyValue = properties.getValue(key)
                    // A missing or null operand is compared as an empty string.
                    if (!opFn(propertyValue, values[operator]?.jsonPrimitive?.contentOrNull ?: "")) {
                        // The message is read from a fixed key of the same object, with one
                        // placeholder replaced by the property's value.
                        errors.add((values[strings[3]]?.jsonPrimitive?.contentOrNull ?: "").replace(strings[13], propertyValue.toString()))
                        // With toResolve set, the first failure ends this key's operators and
                        // falls through to the plain-value check below.
                        if (toResolve != null) {
                            interrupted = true
                            break
                        }
                    }
                }
                // Without an interruption the key is done, and the plain-value check is skipped.
                if (!interrupted) continue
            }
            // a plain value is checked with a fixed operator
            val defaultOp = values?.jsonPrimitive?.contentOrNull ?: ""
            // Failing here aborts with the fixed message instead of adding to errors.
            if (!operators.getValue(strings[7])(properties[key] ?: "", defaultOp))
                return listOf(strings[8])
        }
        return errors
    }

    private fun compareTo(a: Any, b: Any): Int {
        return when {
            // Int takes precedence over Version, so if either side is an Int, both are converted
            // to Int. For example, 3 against "12" gives 3 < 12, whereas a string comparison would
            // put "3" after "12".
            a is Int || b is Int -> a.toInt().compareTo(b.toInt())
            a is Version || b is Version -> a.toVersion().compareTo(b.toVersion())
            else -> a.toString().compareTo(b.toString())
        }
    }

    /**
     * Numbers are truncated, strings are parsed as decimal (a non-number throws
     * NumberFormatException), and anything else counts as 0.
     */
    private fun Any.toInt(): Int {
        return when (this) {
            is Number -> this.toInt()
            is String -> this.toInt(10)
            else -> 0
        }
    }

    /**
     * Strings are parsed into a Version, and any other non-Version value becomes Version.ZERO.
     */
    private fun Any.toVersion(): Version {
        return when (this) {
            is Version -> this
            is String -> Version(this)
            else -> Version.ZERO
        }
    }

}
