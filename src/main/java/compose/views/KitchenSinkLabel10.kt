/*
 * Places a label decoded from a packed literal into a row; the body does not read the RowScope
 * parameter. When the object initializes, the labels block splits the literal into length-prefixed
 * chunks. It decodes each one through toXorChars and decodeXor into consecutive array slots.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label

internal object KitchenSinkLabel10 {
    @Composable
    operator fun invoke(scope: RowScope) {
        // !! requires slot 0 to hold a string and throws if it is still null.
        Label(labels[0]!!)
    }

    // Each chunk after the first is prefixed by its length.
    private val labels = run {
        val decoded = arrayOfNulls<String>(2)
        var slot = 0
        val encoded = ""
        val encodedLength = encoded.length

        var chunkLength = 5

        var start = -1

        do {
            start++

            decoded[slot++] = decodeXor(
                15,
                encoded.substring(start, start + chunkLength).toXorChars()
            )

            start += chunkLength

            // The character after a chunk gives the next chunk's length as its char code; reaching
            // the end stops the loop.
            if (start < encodedLength) {
                chunkLength = encoded[start].code
            } else
                break

        } while (true)

        decoded
    }

    private fun String.toXorChars(): CharArray {
        val chars = toCharArray()
        // Only one-character chunks get this extra XOR with 0x1e before the per-index masks.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1e).toChar()
        }
        return chars
    }

    private fun decodeXor(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 29
                1 -> 52
                2 -> 44
                3 -> 74
                4 -> 59
                5 -> 107
                else -> 30
            }
            // With key 15, index 0 flips bits by 15 xor 29 = 18.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
