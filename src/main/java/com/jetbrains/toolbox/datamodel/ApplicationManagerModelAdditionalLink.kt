/*
 * ApplicationManagerModelAdditionalLink holds a type, name and link triple with value semantics.
 * Its hand-written equals and hashCode compare the same three fields, so the equals/hashCode
 * contract holds. toString joins the fields with labels from a nine-entry table, which the
 * companion builds once when the class is initialized and which this class alone reads.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelAdditionalLink(val type:String, val name:String,val link:String) {
    override fun toString(): String {
        // The labels come from slots 6, 4 and 8 of the table, in that order, before type, name and
        // link.
        return strings[6] + type + strings[4] + name + strings[8] + link + ""
    }

    override fun hashCode(): Int {
        // The hash is built with the usual multiply-by-31 fold over the fields in declaration
        // order.
        var hash = type.hashCode()
        hash = 31 * hash + name.hashCode()
        hash = 31 * hash + link.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        // A reference-equality shortcut skips the field comparison when an object is compared with
        // itself.
        if (this === other) {
            return true
        }

        // Any other type, and also null, returns false here.
        if (other !is ApplicationManagerModelAdditionalLink) {
            return false
        }

        return type == other.type && name == other.name && link == other.link
    }

    companion object {
        private val strings : Array<String> = "".buildStrings()

        private fun splitChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A chunk that is a single character is XORed with a fixed mask first.
                chars[0] = (chars[0].toInt() xor 0x38).toChar()
            }
            return chars
        }

        private fun decodeString(start: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val c = chars[index]
                val key = when (index % 7) {
                    0 -> 12
                    1 -> 110
                    2 -> 113
                    3 -> 5
                    4 -> 5
                    5 -> 122
                    else -> 56
                }
                // Each character becomes its code XORed with the seed and a key that repeats every
                // seven positions.
                chars[index] = (c.toInt() xor (start xor key)).toChar()
            }
            return chars.concatToString().intern()
        }

        // Reads length-prefixed chunks from two packed strings and decodes each one with its own seed.
        private fun String.buildStrings(): Array<String> {
            // The nine slots are filled in decoding order.
            val array = Array<String>(9) { "" }
            var index = 0
            var splitTerm = this
            var splitIndex = splitTerm.length
            var nextIndex = 4
            var start = -1
            outer@ while (true) {
                var charSize = 37
                start++
                var split = splitTerm.substring(start, start + nextIndex)
                var charSizeUpdated = false
                while (true) {
                    val part0 = decodeString(charSize, splitChars(split))
                    array[index++] = part0
                    start += nextIndex
                    if (charSizeUpdated) {
                        // In the second packed string, reaching its end returns the finished
                        // table.
                        if (start >= splitIndex) return array
                        nextIndex = splitTerm[start].toInt()
                    } else {
                        if (start < splitIndex) {
                            nextIndex = splitTerm[start].toInt()
                            continue@outer
                        }
                        splitTerm = ""
                        splitIndex = splitTerm.length
                        nextIndex = 4
                        start = -1
                    }
                    // Chunks from the second packed string are decoded with a different seed.
                    charSize = 96
                    start++
                    split = splitTerm.substring(start, start + nextIndex)
                    charSizeUpdated = true
                }
            }
        }
    }
}
