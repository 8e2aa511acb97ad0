/*
 * Records the source and target screens of a navigation step and its UI generator; toString places
 * them between labels from a nine-slot table built once in the companion. The table comes from two
 * blobs split into segments whose characters are XORed with the blob's key combined with a
 * position-dependent mask.
 */
package navigation

import com.jetbrains.toolbox.fus.FusEnums

data class NavigationContext(val from: Screen, val to: Screen, val generator: FusEnums.UIGenerator) {
    override fun toString(): String {
        return "${strings[3]}$from${strings[4]}$to${strings[0]}$generator"
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // String constants are kept as two blobs of length-prefixed, XOR-encoded segments
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(9)
            // The second blob continues at the slot index the first returns, so both together must
            // fill all nine slots for the cast below to hold.
            val next = decodeBlob("", 12, 27, result, 0)
            decodeBlob("", 4, 36, result, next)
            return result as Array<String>
        }

        // Each segment after the first is preceded by a char holding its length
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                into[count++] = decodeString(key, decodeChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                // With firstLength 12, chars 0 to 11 form the first segment, char 12 gives the
                // next length L, and that segment spans 13 to 12+L.
                length = blob[index].code
                index++
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 55
                    2 -> 53
                    3 -> 47
                    4 -> 115
                    5 -> 100
                    else -> 58
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
