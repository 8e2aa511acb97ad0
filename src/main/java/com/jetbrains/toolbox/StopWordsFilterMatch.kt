/*
 * Checks each message against a regex and, when it matches, runs the supplied callback and then
 * logs a warning made of a fixed prefix followed by the message. The class is itself a (String) ->
 * Unit, so it can be passed wherever such a function is expected. The prefix is computed by the
 * companion's XOR routine.
 */
package com.jetbrains.toolbox

import kotlin.text.Regex
import org.tinylog.kotlin.Logger

internal class StopWordsFilterMatch(private val expression: Regex, private val stopWordDetected: () -> Unit) : (String) -> Unit {
    /**
     * Computed once, when each instance is constructed.
     */
    private val detectedMessage: String = "" decodeEncryptedString 31

    override fun invoke(message: String) {
        // containsMatchIn succeeds on a match anywhere in the message, not only on the whole
        // string.
        if (expression.containsMatchIn(message)) {
            // The callback runs before the warning is logged.
            stopWordDetected()
            Logger.warn(detectedMessage + message)
        }
    }

    private companion object {
        private fun String.toCharBuffer(): CharArray {
            val sourceLength = this.length
            val destination = this.toCharArray()
            if ((sourceLength < 2)) {
                destination[0] = (destination[0].code xor 87).toChar()
            }

            return destination
        }

        private infix fun String.decodeEncryptedString(decodeFormat: Int): String {
            val sourceLength = this.length
            val compilerIntroducedParameter = this.toCharBuffer()
            var index = 0
            while (index < sourceLength) {
                // Each char is XORed with decodeFormat combined with a value chosen by index mod
                // 7, so the key pattern repeats every seven characters; for example, index 9 gives
                // 2 - 8 = -6, which selects 61.
                compilerIntroducedParameter[index] = (compilerIntroducedParameter[index].code xor (decodeFormat xor when ((index % 7) + -8) {
                    -8 -> 38
                    -7 -> 69
                    -6 -> 61
                    -5 -> 123
                    -4 -> 47
                    -3 -> 34
                    else -> 87
                })).toChar()
                index += 1
            }

            // intern returns the pooled canonical instance of the resulting string.
            return String(compilerIntroducedParameter).intern()
        }
    }
}
