/*
 * Pairs a distribution name with a version string, with data-class equality over both. The
 * companion decodes a table of strings once and builds the Unknown value from its first entry.
 */
package com.jetbrains.toolbox

data class LinuxDistro(val name: String, val version: String) {
    companion object {
        private val strings = decodeStrings()

        /**
         * Unknown has an empty version. Being a data class, it equals any LinuxDistro built with
         * the same name and an empty version.
         */
        val Unknown = LinuxDistro(strings[0], "")

        // Encoded blocks are runs of length-prefixed chunks; the first chunk's length is given separately
        private fun decodeStrings(): Array<String> {
            // Both blocks start with 7-char chunks. Each block uses its own key, 32 or 61.
            val strings = arrayOfNulls<String>(7)
            val blocks = arrayOf("", "")
            val keys = intArrayOf(32, 61)
            val firstLengths = intArrayOf(7, 7)
            var index = 0
            for (block in blocks.indices) {
                val it = blocks[block]
                var delim = firstLengths[block]
                var start = 0
                while (true) {
                    strings[index++] = xor(keys[block], prepareChars(it.substring(start, start + delim)))
                    start += delim
                    if (start >= it.length) {
                        break
                    }
                    // The code of the separator char sets the length of the next chunk.
                    delim = it[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra fixed mask
            if (chars.size < 2) {
                // A one-char chunk at position 0 ends up XORed with 0x2c, the block key and 98
                // together.
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun xor(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 98
                    1 -> 3
                    2 -> 94
                    3 -> 58
                    4 -> 98
                    5 -> 37
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share a single pooled instance.
            return String(chars).intern()
        }
    }
}
