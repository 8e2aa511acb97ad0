/*
 * Produces a callback that fills an ExtensionProject usage record with the host, protocol and
 * action captured at construction and marks it successful. Its invoke body sets the same fields to
 * the same values as ApplicationManagerImplHandle4. A companion string is decoded once at class
 * load with key 101, first masking and then XOR-unmasking each character.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

class ApplicationManagerImplHandle6(
    private val host: String,
    private val protocol: String,
    private val action: String
) : (ExtensionProject) -> Unit {
    override fun invoke(project: ExtensionProject) {
        project.host = host
        project.protocol = protocol
        project.action = action
        // successful is set last, after all three captured strings have been copied in.
        project.successful = true
    }

    companion object {
        private val parameterName: String = decodeString(101, toMaskedCharArray(""))

        // Single-character constants carry an extra mask on their only character
        private fun toMaskedCharArray(constantString: String): CharArray {
            val maskedChars = constantString.toCharArray()
            if (maskedChars.size < 2) {
                // The extra XOR with 0x75 applies only when the array has fewer than two
                // characters.
                maskedChars[0] = (maskedChars[0].toInt() xor 0x75).toChar()
            }
            return maskedChars
        }

        // Unmasks each character with the key and a position-dependent value
        private fun decodeString(key: Int, maskedChars: CharArray): String {
            for (i in maskedChars.indices) {
                // For key 101 (0x65) and i = 1, the mask is 0x65 xor 0x70 = 0x15.
                maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                    0 -> 0x13
                    1 -> 0x70
                    2 -> 0x6
                    3 -> 0x5a
                    4 -> 0x46
                    5 -> 0x7a
                    else -> 0x75
                })).toChar()
            }
            // The result is interned, so repeated equal strings resolve to one pooled instance.
            return String(maskedChars).intern()
        }
    }
}
