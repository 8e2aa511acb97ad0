/*
 * Declares a storage contract where a secret is written under a key and service and fetched back
 * as a string or null. Default service names come from a companion table built once by
 * decodeStrings, which splits encoded blocks into chunks and runs each through prepareChars and
 * then xor.
 */
package com.jetbrains.toolbox

/*
 * API for secure storage.
 */
interface Keychain {
    val backend: String

    fun writeToKeychain(key: String, secret: String, service: String = strings[0])

    /**
     * The default service reads slot 3 of the decoded table, while writeToKeychain defaults to
     * slot 0.
     */
    fun fetchFromKeychain(key: String, service: String = strings[3]): String?

    companion object {
        private val strings = decodeStrings()

        // Encoded blocks are runs of length-prefixed chunks; the first chunk's length is given separately
        private fun decodeStrings(): Array<String> {
            // The unchecked cast at the end relies on the chunks of both blocks filling exactly
            // these four slots.
            val strings = arrayOfNulls<String>(4)
            val blocks = arrayOf("", "")
            val keys = intArrayOf(19, 90)
            val firstLengths = intArrayOf(7, 92)
            var index = 0
            for (block in blocks.indices) {
                val it = blocks[block]
                var delim = firstLengths[block]
                var start = 0
                while (true) {
                    // The index keeps running across blocks, so the second block's strings follow
                    // the first block's.
                    strings[index++] = xor(keys[block], prepareChars(it.substring(start, start + delim)))
                    start += delim
                    if (start >= it.length) {
                        break
                    }
                    // The char right after a chunk gives the next chunk's length as its code and
                    // is then skipped.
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
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun xor(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 58
                    2 -> 17
                    3 -> 68
                    4 -> 57
                    5 -> 97
                    else -> 10
                }
                // The mask repeats every 7 positions, so position 8 uses the same mask as position
                // 1, combined with the block key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
