/*
 * Shows a context-help icon labelled with a string that the object decodes once, when it first
 * initializes, from a packed literal. The labels block walks the literal chunk by chunk.
 * toXorChars pre-masks one-character chunks, and decodeXor unmasks each chunk into an interned
 * string stored in the next array slot. invoke only reads a slot.
 */
package compose.views

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.icons.Icon
import jewel.icons.icon.contextHelp

internal object KitchenSinkIcon15 {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // labels[1] is passed without !!, so a slot left null reaches Icon as null.
        Icon(Icon.contextHelp, labels[1], modifier = modifier)
    }

    // Each chunk after the first is prefixed by its length.
    private val labels = run {
        val decoded = arrayOfNulls<String>(2)
        var slot = 0
        val encoded = ""
        val encodedLength = encoded.length

        // Length of the first chunk; each later length is read from the character just before that
        // chunk.
        var chunkLength = 8

        var start = -1

        // start enters each pass on the length character (or at -1), so start++ moves it to the
        // chunk's first character.
        do {
            start++

            decoded[slot++] = decodeXor(
                124,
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
            chars[0] = (chars[0].code xor 0x62).toChar()
        }
        return chars
    }

    private fun decodeXor(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 8
                1 -> 115
                2 -> 121
                3 -> 90
                4 -> 103
                5 -> 97
                else -> 98
            }
            // Each character is XORed with key xor mask, so index 0 uses 124 xor 8 = 116; the mask
            // cycle repeats every 7 indices.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
