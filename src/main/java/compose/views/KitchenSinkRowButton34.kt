/*
 * Renders a disabled button in a Compose row, labelled with the second entry of a string table
 * that is decoded once when the object initializes. The table is split into chunks, and each chunk
 * is XOR-decoded with a key that cycles through xorTable and then interned.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object KitchenSinkRowButton34 {

    // Declared first so it is set before the string table below is decoded.
    private val xorTable = intArrayOf(66, 90, 44, 5, 63, 112, 126)

    @Composable
    fun RowScope.invoke() {
        XmlUtilExa()
        // Reads index 1, so decoding must yield at least two chunks.
        Button(strings[1], KitchenSinkRowButtonClick34, enabled = false)
    }

    // Each chunk's length is stored in the character right before it.
    private val strings = run {
            val rawData = ""

        buildList {
            // The first chunk's length is fixed at 11. Later chunk lengths come from the character
            // that precedes each chunk.
            var chunkSize = 11
            val dataLength = rawData.length
            var position = -1

            while (true) {
                position++
                val chunkEnd = position + chunkSize
                val encodedChunk = rawData.substring(position, chunkEnd)
                add(xorDecode(0x28, encodedChunk.toCharsPadded()))

                position = position + chunkSize
                // The loop ends once the next read would start at or past the end of the data.
                if (position >= dataLength) break

                val nextChunkMarker = position
                chunkSize = rawData[nextChunkMarker].code
            }
        }.toTypedArray<String>()
    }

private fun String.toCharsPadded(minLength: Int = 2): CharArray {
    val chars = toCharArray()
    if (chars.size < minLength) {
        // This only applies to one-character input. The 126 equals the last xorTable entry.
        chars[0] = (chars[0].code xor 126).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // For key 0x28 at index 0 the effective key is 40 xor 66 = 106. The table repeats every
        // seven characters.
        chars[i] = (chars[i].code xor (key xor xorTable[i % xorTable.size])).toChar()
    }
    // Interning makes equal decoded strings share one pooled instance.
    return String(chars).intern()
}
}
