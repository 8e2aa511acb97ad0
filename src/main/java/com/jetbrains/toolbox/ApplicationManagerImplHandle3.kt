/*
 * Builds a callback that fills an ExtensionProject usage record for a failed request. The host
 * comes from the companion's decoded strings, while protocol and action come from the constructor.
 * At class load the companion unpacks two strings from a length-prefixed packed constant, decoding
 * each one with key 18. ApplicationManagerImplHandle4 and ApplicationManagerImplHandle6 fill the
 * same four fields, but they use a caller-given host and set successful to true.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

class ApplicationManagerImplHandle3(
    private val protocol: String,
    private val action: String
) : (ExtensionProject) -> Unit {
    override fun invoke(project: ExtensionProject) {
        // The host is fixed from decodedStrings[0] rather than passed in, so every record filled
        // here gets the same host.
        project.host = decodedStrings[0]
        project.protocol = protocol
        project.action = action
        project.successful = false
    }

    companion object {
        // The packed constant holds length-prefixed segments; the first segment has a fixed length of 7
        private val decodedStrings: Array<String> = run {
            // There are two slots, so the packed constant can hold at most two segments.
            val strings = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = "".length
            var segmentLength = 7
            // With the first segment at 7 characters, the index goes to 0, then 7. If packed[7]
            // has code 3, the next segment is packed[8..10] and the index ends at 11.
            var index = -1
            while (true) {
                index++
                strings[count++] = decodeString(18, toMaskedCharArray(packed.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= length) {
                    break
                }
                // The character's code becomes the next segment's length.
                segmentLength = packed[index].toInt()
            }
            // The unchecked cast relies on the loop having filled both nullable slots.
            @Suppress("UNCHECKED_CAST")
            (strings as Array<String>)
        }

        // Single-character constants carry an extra mask on their only character
        private fun toMaskedCharArray(constantString: String): CharArray {
            val maskedChars = constantString.toCharArray()
            if (maskedChars.size < 2) {
                maskedChars[0] = (maskedChars[0].toInt() xor 0x42).toChar()
            }
            return maskedChars
        }

        // Unmasks each character with the key and a position-dependent value
        private fun decodeString(key: Int, maskedChars: CharArray): String {
            for (i in maskedChars.indices) {
                // For key 18 (0x12) and i = 2, the mask is 0x12 xor 0x49 = 0x5B.
                maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                    0 -> 0x6c
                    1 -> 0x7
                    2 -> 0x49
                    3 -> 0x33
                    4 -> 0x3a
                    5 -> 0x56
                    else -> 0x42
                })).toChar()
            }
            return String(maskedChars).intern()
        }
    }
}
