/*
 * fills a FUS service-action record for a registration started from the services tab, using the
 * generator given to the constructor. The companion builds its string table once: length-prefixed
 * segments are cut from a packed string, a one-character segment gets an extra mask, and every
 * character is XOR-ed with key 7 and a mask that repeats every seven positions.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class ServicesRegisterActionLambda(private val eventGenerator: FusEnums.UIGenerator) : (FusFieldDescriptions.UIServiceAction) -> Unit {

    companion object {
        /**
         * the split happens first because the segment lengths are read from the packed characters
         * before any of them change.
         */
        private val strings: Array<String> = "".splitSegments().strings_decrypt()

        // the first segment is 15 characters long, every further one is prefixed by its length
        private fun String.splitSegments(): List<String> {
            val packed = this
            val segments = ArrayList<String>()
            var segmentLength = 15
            var index = -1
            while (true) {
                // starting from -1, this lands on 0 for the first segment and later steps past
                // each length character. For example, a code of 4 at index 15 yields the segment
                // 16..19, and index becomes 20.
                index++
                segments.add(packed.substring(index, index + segmentLength))
                index += segmentLength
                if (index >= packed.length) {
                    break
                }
                segmentLength = packed[index].code
            }
            return segments
        }

        private fun List<String>.strings_decrypt(): Array<String> {
            val constantSourceList = this
            return constantSourceList.toTypedArray().toCharArrayFixedFromStringArray().decrypt(7)
        }

        private fun Array<String>.toCharArrayFixedFromStringArray(): Array<String> {
            val stringArray = this
            return Array(stringArray.size) { index: Int -> String(stringArray[index].toCharArrayFixed()) }
        }

        private fun String.toCharArrayFixed(): CharArray {
            val result = this.toCharArray()
            // together with decrypt, a lone character ends up XOR-ed with 0x5a xor 0x7e xor 7 =
            // 0x23.
            if (result.size < 2) {
                // short strings get an extra mask on their first character
                result[0] = (result[0].code xor MASK).toChar()
            }
            return result
        }

        private fun Array<String>.decrypt(key: Int): Array<String> {
            val memScrambledStrings = this
            var i = 0
            while (i < memScrambledStrings.size) {
                val memScrambledChars = memScrambledStrings[i].toCharArray()
                var j = 0
                while (j < memScrambledChars.size) {
                    memScrambledChars[j] = getEncrypted(memScrambledChars[j].code, key, j).toChar()
                    ++j
                }
                // each string is replaced in the same array that is returned, and interning lets
                // equal results share one instance.
                memScrambledStrings[i] = String(memScrambledChars).intern()
                i += 1
            }
            return memScrambledStrings
        }

        // the mask depends on the character's position, the key stays the same
        private fun getEncrypted(char: Int, key: Int, position: Int): Int {
            val mask = when (position % 7) {
                0 -> 0x7e
                1 -> 0x38
                2 -> 0x36
                3 -> 0x73
                4 -> 0x64
                5 -> 0x6c
                else -> 0x5a
            }
            // applying the same key and position twice restores the character. For example, key 7
            // at position 2 XORs in 7 xor 0x36 = 0x31.
            return char xor (key xor mask)
        }

        private const val MASK = 0x5a
    }

    override fun invoke(action: FusFieldDescriptions.UIServiceAction) {
        action.action = FusEnums.UIAction.REGISTER
        action.generator = eventGenerator
        action.source = FusEnums.UISource.SERVICE_TAB
        // takes the second segment, so the packed table must hold at least two segments.
        action.service = strings[1]
    }
}
