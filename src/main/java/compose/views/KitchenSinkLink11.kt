/*
 * Renders a clickable link whose text is decoded from a packed literal and whose click goes to
 * KitchenSinkLink11Click.invoke. Decoding runs once, at object initialization. Chunks are cut by
 * length, and decodeXor unmasks each one. The results fill the labels array from slot 0 upward,
 * and slots that are not filled stay null.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

internal object KitchenSinkLink11 {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The function reference is passed as onClick rather than called here.
        Link(labels[0]!!, onClick = KitchenSinkLink11Click::invoke)
    }

    // Each chunk after the first is prefixed by its length.
    private val labels = run {
        val decoded = arrayOfNulls<String>(2)
        var slot = 0
        val encoded = ""
        val encodedLength = encoded.length

        var chunkLength = 4

        var start = -1

        do {
            start++

            decoded[slot++] = decodeXor(
                1,
                encoded.substring(start, start + chunkLength).toXorChars()
            )

            // Skips past the chunk so that start points at the next length character.
            start += chunkLength

            if (start < encodedLength) {
                chunkLength = encoded[start].code
            } else
                break

        } while (true)

        decoded
    }

    private fun String.toXorChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7c).toChar()
        }
        return chars
    }

    private fun decodeXor(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 88
                1 -> 53
                2 -> 120
                3 -> 67
                4 -> 28
                5 -> 44
                else -> 124
            }
            // Key 1 makes index 0 use 1 xor 88 = 89; XOR is its own inverse, so applying the same
            // values again restores the input.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
