/*
 * Authenticator pairs a source with a token type and serializes them under the JSON keys "type"
 * and "token_type". Its companion fills a string table once, when the class is first loaded, and
 * the public constants and the two preset instances below it are read from that table by index.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Authenticator(
    @SerialName("type")
    val source: String,

    @SerialName("token_type")
    val tokenType: String
) {
    companion object {
        // Decodes the string table from two encoded chunk lists, where each chunk is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val strings = arrayOfNulls<String>(15)
            var _string_index = 0
            // Each pass starts from its own first chunk length and key.
            for (_pass in 0..1) {
                val _string = ""
                val _string_length = _string.length
                var _char_count = if (_pass == 0) 0x15 else 0x0C
                val _key = if (_pass == 0) 101 else 35
                var _char_offset = -1
                do {
                    _char_offset++
                    val _string_part = _string.substring(_char_offset, _char_offset + _char_count)
                    val _char_array = _string_part.toCharArray()
                    if (_char_array.size < 2) {
                        _char_array[0] = (_char_array[0].code xor 0x24).toChar()
                    }
                    for (_char_index in _char_array.indices) {
                        // The XOR value comes from the pass key combined with a value chosen by
                        // the character's position modulo 7, so the pattern repeats every seven
                        // characters.
                        _char_array[_char_index] = (_char_array[_char_index].code xor (_key xor
                            when (_char_index % 7) {
                                0 -> 95
                                1 -> 6
                                2 -> 42
                                3 -> 7
                                4 -> 100
                                5 -> 28
                                else -> 36
                            })).toChar()
                    }
                    // Interning lets equal table entries share one instance.
                    strings[_string_index++] = String(_char_array).intern()
                    // The offset now points at a length character; the pre-increment on the next
                    // iteration skips past it.
                    _char_offset += _char_count
                    if (_char_offset < _string_length) {
                        _char_count = _string[_char_offset].code
                    } else {
                        break
                    }
                } while (true)
            }
            strings as Array<String>
        }

        /**
         * JvmField exposes the value to Java as a plain static field, with no getter.
         */
        @JvmField
        val JETBRAINS_ACCOUNT: String = strings[14]

        @JvmField
        val ENTERPRISE: String = strings[4]

        val JBA = Authenticator(strings[6], strings[7])
        val Enterprise = Authenticator(strings[3], strings[9])
    }
}
