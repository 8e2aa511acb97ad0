/*
 * Renders one button in a Compose row, labelled with the first entry of a string table that is
 * decoded once when the object initializes. The table is cut into chunks, and each chunk is
 * XOR-decoded with a key that cycles through xorTable and then interned.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object KitchenSinkRowButton3 {

    // Declared first so it is set before the string table below is decoded.
    private val xorTable = intArrayOf(108, 86, 109, 111, 73, 64, 57)

    @Composable
    fun RowScope.invoke() {
        XmlUtilExa()
        // The arguments are positional: the label, then KitchenSinkRowButtonClick3, then the
        // enabled and compact flags.
        Button(strings[0], KitchenSinkRowButtonClick3, enabled = true, compact = true)
    }

    // Each chunk's length is stored in the character right before it.
    private val strings = run {
            val rawData = ""

        buildList {
            // Only the first chunk's length is fixed here, at 18. Every later chunk reads its
            // length from the data.
            var chunkSize = 18
            val dataLength = rawData.length
            // Starting at -1 makes the increment at the loop's top land on 0 for the first chunk
            // and step past each length character afterwards.
            var position = -1

            while (true) {
                position++
                val chunkEnd = position + chunkSize
                val encodedChunk = rawData.substring(position, chunkEnd)
                add(xorDecode(0x2b, encodedChunk.toCharsPadded()))

                position = position + chunkSize
                if (position >= dataLength) break

                val nextChunkMarker = position
                chunkSize = rawData[nextChunkMarker].code
            }
        }.toTypedArray<String>()
    }

/**
 * Strings of two or more characters pass through untouched. A one-character string has that
 * character XORed with 57 before xorDecode runs, and the array is never lengthened.
 */
private fun String.toCharsPadded(minLength: Int = 2): CharArray {
    val chars = toCharArray()
    if (chars.size < minLength) {
        chars[0] = (chars[0].code xor 57).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // For key 0x2b at index 0 the effective key is 43 xor 108 = 71. Index 7 wraps around and
        // reuses it.
        chars[i] = (chars[i].code xor (key xor xorTable[i % xorTable.size])).toChar()
    }
    return String(chars).intern()
}
}
