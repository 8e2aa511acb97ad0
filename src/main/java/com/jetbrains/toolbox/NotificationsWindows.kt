/*
 * Implements the notification interface by forwarding info and error messages to the shared UI
 * state, after shortening long ones through cutMessage. Updates count and progress calls are
 * ignored. The companion object builds a three-entry string table once, and cutMessage takes its
 * suffix from the second entry.
 */
package com.jetbrains.toolbox

class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {
    override suspend fun showInfoMessage(message: String) {
        uiGlobalState.showNotification(cutMessage(message))
    }

    override suspend fun showErrorMessage(message: String) {
        // Errors take the same path as info messages, with no separate styling.
        uiGlobalState.showNotification(cutMessage(message))
    }

    override fun setUpdatesCount(count: Long) {
        // Not supported.
    }

    override fun setProgress(progress: ProgressData) {
        // Not supported.
    }

    companion object {
        // Encoded strings, decoded once when the companion is initialized.
        private val messageStrings: Array<String> = decodeAll("")

        // Shortens messages longer than 255 characters and appends the suffix.
        fun cutMessage(message: String): String = messageStrings.let {
            // A 300-character message keeps its first 252 characters, followed by the suffix; a
            // message of 255 characters or fewer is returned unchanged.
            if (message.length > 255) message.substring(0, 252) + it[1] else message
        }

        // Splits the encoded text into length-prefixed chunks and decodes each one.
        private fun decodeAll(encoded: String): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val length = encoded.length
            // Only the first chunk has a fixed length; every later length is read from the prefix
            // character that precedes its chunk.
            var chunkLength = 7
            // Starting at -1 means the first increment lands on index 0; after that, each
            // increment steps past a prefix character.
            var position = -1
            while (true) {
                position++
                result[index++] = decode(87, unmask(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            return result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so character 7 uses the same mask as
                // character 0.
                val mask = when (i % 7) {
                    0 -> 107
                    1 -> 113
                    2 -> 127
                    3 -> 67
                    4 -> 91
                    5 -> 55
                    else -> 20
                }
                // XOR with the fixed key and the position mask reverses the same operation, so
                // applying decode twice restores the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
