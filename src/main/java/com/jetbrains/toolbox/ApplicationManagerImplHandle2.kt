/*
 * A singleton callback marks an Extension usage record as failed. It sets the host to the first of
 * two strings that are unpacked when the object initializes. The unpacking loop walks a packed
 * constant made of length-prefixed segments. Each segment goes through toMaskedCharArray and then
 * decodeString with key 45. Only decodedStrings[0] is read by invoke.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

object ApplicationManagerImplHandle2 : (Extension) -> Unit {
    // The packed constant holds length-prefixed segments; the first segment has a fixed length of 7
    private val decodedStrings: Array<String> = run {
        // The array has two slots, so the packed constant can hold at most two segments.
        val strings = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val length = "".length
        var segmentLength = 7
        // The index starts at -1 so the increment at the top of the loop lands on 0 for the first
        // segment; on later passes the increment steps over the length character.
        var index = -1
        while (true) {
            index++
            strings[count++] = decodeString(45, toMaskedCharArray(packed.substring(index, index + segmentLength)))
            // This moves past the decoded segment. The loop stops once the index reaches the
            // packed length; otherwise the character at this index gives the next segment's
            // length.
            index += segmentLength
            if (index >= length) {
                break
            }
            // The character's code is used as a count: a character with code 5 makes the next
            // segment the five characters right after it.
            segmentLength = packed[index].toInt()
        }
        // The cast is unchecked because the array was created with nullable elements, and it
        // relies on every slot having been filled by the loop.
        @Suppress("UNCHECKED_CAST")
        (strings as Array<String>)
    }

    override fun invoke(extension: Extension) {
        extension.host = decodedStrings[0]
        extension.successful = false
    }

    // Single-character constants carry an extra mask on their only character
    private fun toMaskedCharArray(constantString: String): CharArray {
        val maskedChars = constantString.toCharArray()
        if (maskedChars.size < 2) {
            maskedChars[0] = (maskedChars[0].toInt() xor 0x1f).toChar()
        }
        return maskedChars
    }

    // Unmasks each character with the key and a position-dependent value
    private fun decodeString(key: Int, maskedChars: CharArray): String {
        for (i in maskedChars.indices) {
            // For key 45 (0x2D) and i = 7, i % 7 is 0, so the mask is 0x2D xor 0x71 = 0x5C.
            maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                0 -> 0x71
                1 -> 0x37
                2 -> 0x3e
                3 -> 0x45
                4 -> 0x21
                5 -> 0x6d
                else -> 0x1f
            })).toChar()
        }
        return String(maskedChars).intern()
    }
}
