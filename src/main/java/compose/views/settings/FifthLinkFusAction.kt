/*
 * Fills a usage-statistics UI action record for a mouse-driven open of a link. The invoke method
 * sets the action and generator to fixed enum values, and sets the tool and link type to entries
 * of a string table. The table is built once, when the object initializes, by splitting a data
 * string into length-prefixed chunks and XOR-decoding each chunk.
 */
package compose.views.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object FifthLinkFusAction : (FusFieldDescriptions.UIToolAction) -> Unit {
    /**
     * Decoded strings in chunk order; invoke reads index 2 as the tool and index 0 as the link
     * type.
     */
    private val strings: Array<String>

    override fun invoke(action: FusFieldDescriptions.UIToolAction) = action.run {
        // The explicit this is needed because the parameter named action shadows the record's
        // action property inside run.
        this.action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = strings[2]
        linkType = strings[0]
    }

    init {
        // Length-prefixed chunks; the first chunk length is fixed
        val decoded = arrayOfNulls<String>(3)
        var count = 0
        val data = ""
        val length = data.length
        var chunkLength = 12
        var offset = -1
        while (true) {
            // Offset starts at -1, so the first chunk (12 chars) covers 0..11. Offset then lands
            // on 12, the prefix char holding the next length, and the next increment starts that
            // chunk at 13.
            offset++
            decoded[count++] = decodeString(44, decodeChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // The loop stops once a chunk ends at or past the end of the data.
            if (offset >= length) break
            chunkLength = data[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character chunk gets this extra XOR with 102, applied before the per-position
        // XOR in decodeString.
        if (chars.size < 2) chars[0] = (chars[0].code xor 102).toChar()
        return chars
    }

    private fun decodeString(second: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val char = chars[index]
            // The mask cycles every 7 positions, and each char is XORed with second xor first. For
            // example, index 0 with second 44 gives 44 xor 27 = 55.
            val first = when (index % 7) {
                0 -> 27
                1 -> 126
                2 -> 12
                3 -> 66
                4 -> 78
                5 -> 62
                else -> 102
            }
            chars[index] = (char.code xor (second xor first)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        val decodedString = String(chars).intern()
        return decodedString
    }
}
