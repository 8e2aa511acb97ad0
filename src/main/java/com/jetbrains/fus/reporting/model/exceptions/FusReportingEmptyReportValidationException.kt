/*
 * Defines the validation exception for an empty report, whose single message is built once in the
 * companion by masking and then decoding a stored character sequence with a fixed key.
 */
package com.jetbrains.fus.reporting.model.exceptions

class FusReportingEmptyReportValidationException : FusReportingValidationException(emptyReportMessage) {
    companion object {
        /**
         * Evaluated once when the companion initializes, so every instance passes the same message
         * to the superclass.
         */
        private val emptyReportMessage: String = decode(112, mask(""))

        // Masks a single-character value before decoding.
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        // Reverses the position-dependent XOR applied to the stored string.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mix repeats every seven positions, so index 9 uses the same value as index 2
                // (87), and each char is XORed with key xor mix.
                val mix = when (index % 7) {
                    0 -> 31
                    1 -> 29
                    2 -> 87
                    3 -> 36
                    4 -> 1
                    5 -> 52
                    else -> 99
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            // intern() returns the pooled canonical instance, so equal results share one String
            // object.
            return String(chars).intern()
        }
    }
}
