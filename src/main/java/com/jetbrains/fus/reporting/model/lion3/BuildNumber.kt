/*
 * Models a build number as a list of non-negative integer parts, either parsed from text that must
 * match PATTERN or given directly, and orders build numbers part by part. The companion fills its
 * string table and message parts at class load, and both PATTERN and the error text are taken from
 * them. A negative part or non-matching text raises FusReportingValidationException with the
 * offending value placed between the two message parts. compareTo and parseParts both read
 * LogEvent.guardFlags() and stop their loops after the first step when it is non-null.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException
import java.util.regex.Pattern

data class BuildNumber(val parts: List<Int>) : Comparable<BuildNumber> {
    /**
     * Delegates to parseParts, which checks the text against PATTERN before converting any piece.
     */
    constructor(value: String) : this(parseParts(value))
    constructor(vararg parts: Int) : this(parts.toList())

    /**
     * Runs for every constructor, so a part such as -1 is rejected even when passed as ints.
     */
    init {
        if (parts.any { it < 0 }) {
            throwValidationError(toString())
        }
    }

    override fun toString(): String {
        // Parts are concatenated with no separator, e.g. parts 1 and 23 print as "123".
        return parts.joinToString("")
    }

    /**
     * zip stops at the shorter list, so only the common prefix is compared. Example: [1,2] vs
     * [1,3] yields comparisons 0 and -1, giving -1; [1,2] vs [1,2,0] ties on the prefix and falls
     * back to size, so the shorter one sorts first.
     */
    override fun compareTo(other: BuildNumber): Int {
        val flags = LogEvent.guardFlags()
        val comparisons = ArrayList<Int>()
        for ((left, right) in parts.zip(other.parts)) {
            comparisons.add(left.compareTo(right))
            // With a non-null guard only parts[0] of each side is compared.
            if (flags != null) {
                break
            }
        }
        var value = 0
        for (comparison in comparisons) {
            // value keeps the first nonzero comparison; later entries never overwrite it.
            value = if (value == 0) comparison else value
            if (flags != null) {
                break
            }
        }
        return if (value != 0) value else parts.size.compareTo(other.parts.size)
    }

    companion object {
        /**
         * Declared before PATTERN, and companion properties initialize in order, so the table
         * exists when PATTERN reads entry 4.
         */
        private val strings: Array<String> = decodeTable()

        private val messageParts: Array<String> = decodeMessageParts()

        /**
         * Exposed as a plain static field for Java callers.
         */
        @JvmField
        val PATTERN: Pattern = Pattern.compile(strings[4])

        private fun parseParts(value: String): List<Int> {
            val flags = LogEvent.guardFlags()
            // Rejects text that PATTERN does not fully match before any numeric conversion.
            if (!PATTERN.matcher(value).matches()) {
                throwValidationError(value)
            }
            val result = ArrayList<Int>()
            for (part in value.split("")) {
                // A piece that is not an integer makes toInt throw NumberFormatException, not the
                // validation exception.
                result.add(part.toInt())
                // With a non-null guard only the first piece is kept.
                if (flags != null) {
                    break
                }
            }
            return result
        }

        /**
         * Returns Nothing, so the init block and parseParts need no value after calling it.
         */
        private fun throwValidationError(buildNumber: String): Nothing {
            throw FusReportingValidationException(messageParts[1] + buildNumber + messageParts[0])
        }

        // Unpacks the length-prefixed strings of two blobs, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var index = 0
            var blob = ""
            var length = blob.length
            // The first entry's length is fixed here; every later length is read from the char
            // that follows the previous entry.
            var chunk = 5
            var key = 27
            var secondBlob = false
            var position = -1
            while (true) {
                // Skips the length char, which is why position starts at -1 for the first entry.
                position++
                table[index++] = decode(key, mask(blob.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = blob[position].code
                    continue
                }
                // When the first blob is exhausted the loop switches once to the second blob with
                // key 70 and a first length of '%' (37); exhausting that one ends it.
                if (secondBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunk = '%'.code
                key = 70
                secondBlob = true
                position = -1
            }
            // The cast treats all six slots as filled.
            return table as Array<String>
        }

        /**
         * Only values shorter than two chars change, XORing that char with 0x17; longer values
         * pass through as they are.
         */
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mix = when (index % 7) {
                    0 -> 26
                    1 -> 10
                    2 -> 30
                    3 -> 87
                    4 -> 25
                    5 -> 59
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }

        // Unpacks the length-prefixed parts of the validation error message.
        @Suppress("UNCHECKED_CAST")
        private fun decodeMessageParts(): Array<String> {
            // Same layout as decodeTable but with one blob, key 81 and a first part of 0x81 (129)
            // chars.
            val table = arrayOfNulls<String>(2)
            var index = 0
            val blob = ""
            val length = blob.length
            var chunk = 0x81
            var position = -1
            while (true) {
                position++
                table[index++] = decodeMessage(81, maskMessage(blob.substring(position, position + chunk)))
                position += chunk
                // Ends as soon as the blob is consumed, so no trailing length char is read.
                if (position >= length) {
                    break
                }
                chunk = blob[position].code
            }
            return table as Array<String>
        }

        /**
         * Alters only values shorter than two chars, using 0x29.
         */
        private fun maskMessage(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mix chosen by index mod 7, so indices 0 and 7 both use
         * 115.
         */
        private fun decodeMessage(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mix = when (index % 7) {
                    0 -> 115
                    1 -> 66
                    2 -> 90
                    3 -> 63
                    4 -> 118
                    5 -> 66
                    else -> 41
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
