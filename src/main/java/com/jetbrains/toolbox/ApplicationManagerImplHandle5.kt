/*
 * Produces a callback that marks an Extension usage record as successful, using the host captured
 * at construction. ApplicationManagerImplHandle2 fills the same fields with a decoded host and
 * successful = false. A companion string is decoded once at class load with key 119.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

class ApplicationManagerImplHandle5(
    private val host: String
) : (Extension) -> Unit {
    override fun invoke(extension: Extension) {
        extension.host = host
        // The record is marked successful, and the host set just above is the one the caller
        // supplied.
        extension.successful = true
    }

    companion object {
        private val parameterName: String = decodeString(119, toMaskedCharArray(""))

        // Single-character constants carry an extra mask on their only character
        private fun toMaskedCharArray(constantString: String): CharArray {
            val maskedChars = constantString.toCharArray()
            if (maskedChars.size < 2) {
                // The extra XOR with 0x1a is used only for arrays shorter than two characters.
                maskedChars[0] = (maskedChars[0].toInt() xor 0x1a).toChar()
            }
            return maskedChars
        }

        // Unmasks each character with the key and a position-dependent value
        private fun decodeString(key: Int, maskedChars: CharArray): String {
            for (i in maskedChars.indices) {
                // For key 119 (0x77) and i = 5, the mask is 0x77 xor 0x29 = 0x5E.
                maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                    0 -> 0x16
                    1 -> 0x23
                    2 -> 0x23
                    3 -> 0x67
                    4 -> 0x3d
                    5 -> 0x29
                    else -> 0x1a
                })).toChar()
            }
            return String(maskedChars).intern()
        }
    }
}
