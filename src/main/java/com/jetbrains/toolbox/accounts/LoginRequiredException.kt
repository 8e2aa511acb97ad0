/*
 * Defines an IllegalStateException for a missing login, whose message is entry 1 of a decoded
 * string table followed by the caller's text. The companion builds that table once: it splits a
 * packed string into length-prefixed chunks and XORs each character with a position-dependent
 * mask.
 */
package com.jetbrains.toolbox.accounts

/**
 * An exception that is thrown if a login was expected to be already present, but it was not.
 */
class LoginRequiredException(message: String, cause: Throwable? = null) : IllegalStateException(messages[1] + message, cause) {
    companion object {
        private val messages: Array<String> = decodeMessages()

        // Unpacks the length-prefixed encoded strings
        private fun decodeMessages(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 7
            // Starts at -1 because the loop increments first, so the first chunk starts at index 0
            // with the fixed length 7.
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decodeChars(116, toXorChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                // The character after each chunk gives the next chunk's length, and the loop's
                // increment then skips past it.
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toXorChars(str: String): CharArray {
            val chars = str.toCharArray()
            // Only one-character chunks get the extra XOR with 0x2e.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every 7 characters, so index 8 uses mask 55.
                val mask = when (i % 7) {
                    0 -> {
                        14
                    }
                    1 -> {
                        55
                    }
                    2 -> {
                        8
                    }
                    3 -> {
                        78
                    }
                    4 -> {
                        96
                    }
                    5 -> {
                        106
                    }
                    else -> {
                        46
                    }
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
