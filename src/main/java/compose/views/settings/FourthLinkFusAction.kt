/*
 * Fills a usage-statistics UI action record for a mouse-driven open of a link. Its invoke sets
 * fixed enum values for the action and generator, and takes the tool and link type from a string
 * table. The table is decoded once in init from length-prefixed chunks, using a first chunk length
 * of 7 and a key of 82.
 */
package compose.views.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object FourthLinkFusAction : (FusFieldDescriptions.UIToolAction) -> Unit {
    /**
     * Decoded strings in chunk order; invoke reads index 0 as the tool and index 1 as the link
     * type.
     */
    private val strings: Array<String>

    override fun invoke(action: FusFieldDescriptions.UIToolAction) = action.run {
        // this is required because the parameter named action hides the record's action property
        // within run.
        this.action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = strings[0]
        linkType = strings[1]
    }

    init {
        // Length-prefixed chunks; the first chunk length is fixed
        val decoded = arrayOfNulls<String>(3)
        var count = 0
        val data = ""
        val length = data.length
        var chunkLength = 7
        var offset = -1
        while (true) {
            // With offset at -1, the first 7-char chunk spans 0..6. Index 7 then holds the next
            // chunk's length, and that chunk begins at 8.
            offset++
            decoded[count++] = decodeString(82, decodeChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // Decoding ends when a chunk reaches or passes the data length.
            if (offset >= length) break
            chunkLength = data[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A chunk of one character is XORed with 79 before the cyclic XOR is applied.
        if (chars.size < 2) chars[0] = (chars[0].code xor 79).toChar()
        return chars
    }

    private fun decodeString(second: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val char = chars[index]
            // Masks repeat every 7 chars, and each char is XORed with second xor first. For
            // example, index 0 with second 82 gives 82 xor 87 = 5.
            val first = when (index % 7) {
                0 -> 87
                1 -> 121
                2 -> 78
                3 -> 102
                4 -> 109
                5 -> 30
                else -> 79
            }
            chars[index] = (char.code xor (second xor first)).toChar()
        }
        // Interning makes equal results the same pooled instance.
        val decodedString = String(chars).intern()
        return decodedString
    }
}
