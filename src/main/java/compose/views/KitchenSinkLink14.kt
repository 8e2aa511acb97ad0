/*
 * Renders an external link whose visible text and target both come from strings decoded at object
 * initialization. The labels block reads a 22-character first chunk and then further chunks whose
 * lengths are stored in the literal. It unmasks each chunk through decodeXor and stores them in
 * order in a three-slot array.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

internal object KitchenSinkLink14 {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Slot 1 is the link text and must be non-null; slot 0 is passed as href without !!, so a
        // null there is handed on as is.
        Link(labels[1]!!, href = labels[0], external = true)
    }

    // Each chunk after the first is prefixed by its length.
    private val labels = run {
        // Three slots, so at most three chunks can be stored; a fourth would overflow the array.
        val decoded = arrayOfNulls<String>(3)
        var slot = 0
        val encoded = ""
        val encodedLength = encoded.length

        var chunkLength = 22

        var start = -1

        do {
            start++

            decoded[slot++] = decodeXor(
                109,
                encoded.substring(start, start + chunkLength).toXorChars()
            )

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
            chars[0] = (chars[0].code xor 0x39).toChar()
        }
        return chars
    }

    private fun decodeXor(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 57
                1 -> 111
                2 -> 83
                3 -> 11
                4 -> 97
                5 -> 36
                else -> 57
            }
            // Index 0 uses 109 xor 57 = 84.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
