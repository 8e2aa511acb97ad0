/*
 * ApplicationMajorVersion is a serializable version label whose identity and ordering rest only on
 * the integer read from the "order_value" field. The name takes part in nothing but toString.
 * compareTo, equals and hashCode all use order, so two versions with different names and the same
 * order compare equal and collapse to one entry in sets and maps. The companion builds a string
 * table once, when the class is initialized, and toString reads from it.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(
    val name: String,
    @SerialName("order_value")
    val order: Int
) : Comparable<ApplicationMajorVersion> {

    /**
     * A version counts as valid only when its order is positive: an order of 1 passes, while 0 or
     * any negative value fails.
     */
    fun isValid(): Boolean {
        return order > 0
    }

    override fun compareTo(other: ApplicationMajorVersion): Int {
        // The sign gives the ordering. For example, an order of 3 against 5 yields -2, so this
        // version sorts first.
        return order - other.order
    }

    override fun equals(other: Any?): Boolean {
        // The name is left out on purpose, so ("a", 2) equals ("b", 2).
        return other is ApplicationMajorVersion && order == other.order
    }

    override fun hashCode(): Int {
        // The hash uses only order, which keeps it consistent with equals.
        return order.hashCode()
    }

    override fun toString(): String {
        return strings[2] + name
    }

    companion object {
        /**
         * MAX uses Int.MAX_VALUE as its order, so every version with a smaller order sorts before
         * it.
         */
        val MAX = ApplicationMajorVersion("", Int.MAX_VALUE)

        private val strings : Array<String> = "".buildStrings()

        private fun splitChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with a fixed mask before the per-index
                // pass below.
                chars[0] = (chars[0].toInt() xor 0x54).toChar()
            }
            return chars
        }

        private fun decodeString(start: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val c = chars[index]
                // The key repeats every seven characters and is XORed with the seed, so the same
                // input character decodes differently at different positions.
                val key = when (index % 7) {
                    0 -> 46
                    1 -> 62
                    2 -> 71
                    3 -> 24
                    4 -> 5
                    5 -> 68
                    else -> 84
                }
                chars[index] = (c.toInt() xor (start xor key)).toChar()
            }
            // intern returns the canonical pooled instance for equal content.
            return chars.concatToString().intern()
        }

        // Reads length-prefixed chunks from two packed strings and decodes each one with its own seed.
        private fun String.buildStrings(): Array<String> {
            // The six slots are filled strictly in decoding order, and index only moves forward.
            val array = Array<String>(6) { "" }
            var index = 0
            var splitTerm = this
            var splitIndex = splitTerm.length
            var nextIndex = 4
            var start = -1
            outer@ while (true) {
                var charSize = 6
                start++
                var split = splitTerm.substring(start, start + nextIndex)
                var charSizeUpdated = false
                while (true) {
                    val part0 = decodeString(charSize, splitChars(split))
                    array[index++] = part0
                    start += nextIndex
                    if (charSizeUpdated) {
                        if (start >= splitIndex) return array
                        // The character right after a chunk gives the length of the next chunk.
                        nextIndex = splitTerm[start].toInt()
                    } else {
                        if (start < splitIndex) {
                            nextIndex = splitTerm[start].toInt()
                            continue@outer
                        }
                        // After the first packed string runs out, decoding moves to the second one
                        // with a different seed.
                        splitTerm = ""
                        splitIndex = splitTerm.length
                        nextIndex = 5
                        start = -1
                    }
                    charSize = 89
                    start++
                    split = splitTerm.substring(start, start + nextIndex)
                    charSizeUpdated = true
                }
            }
        }
    }
}
