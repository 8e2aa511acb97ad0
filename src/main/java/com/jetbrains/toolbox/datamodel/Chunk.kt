/*
 * Holds a serializable list of events and prints it behind a prefix from a six-entry string table
 * that the companion fills once, when the class initializes. decodeStrings walks two encoded parts
 * in length-prefixed segments and passes each segment through toCharArrayAdjusted and
 * decryptString.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Chunk(val events: List<Event>) {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The strings are stored XOR-encoded in two parts, each part decoded with its own key
        private fun decodeStrings(): Array<String> {
            val strings = Array(6) { "" }
            var i = 0
            var encodedStringIndex = -1
            var keyChar = 6
            var stringEncodingKey = 7
            var encodedString = ""
            var encodedStringLen = encodedString.length
            var secondPart = false
            while (true) {
                // Pre-incrementing skips the length character ahead of each segment; the first
                // segment's length is keyChar's starting value instead.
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

                // The second part restarts at index -1 with its own starting length and key 115,
                // and the loop ends once it is used up.
                secondPart = true
                encodedString = ""
                encodedStringLen = encodedString.length
                keyChar = 6
                encodedStringIndex = -1
                stringEncodingKey = 115
            }

            return strings
        }

        private fun String.toCharArrayAdjusted(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                // A one-character segment gets an extra XOR with 0x36 before the positional masks.
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 86
                    2 -> 61
                    3 -> 8
                    4 -> 5
                    5 -> 89
                    else -> 54
                }
                // The mask cycles by index mod 7; with key 7 at index 8 the mask is 86, so the
                // character is XORed with 81.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Table prefix followed by the list's own string form.
     */
    override fun toString(): String = "${strings[3]}$events"
}
