/*
 * Holds the four identifying fields of one Visual Studio 2017 instance and renders them as one
 * line of text. toString joins the fields with separator text taken from a table in the private
 * companion. That table is built once by unpacking two packed strings, XOR-decoding each entry and
 * interning it, and every instance shares it.
 */
package com.jetbrains.toolbox

/**
 * Visual Studio 2017 instance
 */
data class VisualStudio2017Instance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val installPath: String
) {
    /**
     * The separators come from table slots 0, 8, 9 and 4, in that order, so changing the unpack
     * calls changes which text appears between the fields.
     */
    override fun toString(): String =
        "${strings[0]}$instanceId${strings[8]}$displayName${strings[9]}$version" +
        "${strings[4]}$installPath"

    private companion object {
        private val strings = kotlin.run {
            val strings = Array(12) { "" }
            var index = 0

            // The first entry's length is given; every later entry is preceded by a char holding its length
            fun unpack(packed: String, firstLength: Int, key: Int) {
                var length = firstLength
                var start = 0
                while (true) {
                    // index is shared across both unpack calls, so the second call fills slots
                    // after the first. With firstLength 36, the first entry is chars 0 to 35, and
                    // char 36 holds the next entry's length.
                    strings[index++] = decodeString(key, prepareChars(packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].code
                    start++
                }
            }

            unpack("", 36, 56)
            unpack("", 11, 32)
            strings
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Single-char entries get an extra XOR with 0x3c. XOR order does not matter, so
                // with key 56 the combined mask at index 0 is 60 xor 127 = 67.
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for ((index, _) in chars.withIndex()) {
                val keyPart = when (index % 7) {
                    0 -> 71
                    1 -> 90
                    2 -> 69
                    3 -> 84
                    4 -> 76
                    5 -> 77
                    6 -> 60
                    else -> 0
                }

                // The mask repeats every 7 chars. With key 56, index 0 and index 7 both use 56 xor
                // 71 = 127.
                val mask = key xor keyPart
                chars[index] = (chars[index].code xor mask).toChar()
            }

            return String(chars).intern()
        }
    }
}
