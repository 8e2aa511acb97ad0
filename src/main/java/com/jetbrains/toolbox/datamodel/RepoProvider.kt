/*
 * Pairs a RepoType with a domain string as a plain data class with hand-written text form,
 * equality and hashing. A companion init fills a private six-entry string table during class
 * initialization. toString then places entries 3 and 2 of that table around type and domain.
 */
package com.jetbrains.toolbox.datamodel

data class RepoProvider(val type: RepoType, val domain: String) {
    companion object {
        private lateinit var strings: Array<String>

        // Builds the string table from two encoded parts; the first is decoded with key 12, the second with key 15.
        init {
            val ss = Array<String>(6) { "" }
            var i = 0
            var s = ""
            var length = s.length
            var c = 6
            var pos = -1
            var key = 12
            var secondPart = false
            while (true) {
                // Chunks are read from pos + 1, and the character after each chunk gives the next
                // chunk's length, which lets variable-length entries share one string.
                pos++
                val part = s.substring(pos, pos + c)
                ss[i++] = run {
                    val charArray = part.toCharArray()
                    // Single-character chunks get an extra XOR with 103 on their first character
                    // before the positional mask.
                    if (charArray.size < 2) {
                        charArray[0] = (charArray[0].code xor 103).toChar()
                    }
                    val size = charArray.size

                    for (index in 0 until size) {
                        val char = charArray[index]
                        // Each character is XORed with key XOR a value chosen by index % 7; index
                        // 0 in the first part, for example, uses 12 xor 70.
                        charArray[index] = (char.code xor (key xor when (index % 7) {
                            0 -> 70
                            1 -> 17
                            2 -> 83
                            3 -> 78
                            4 -> 52
                            5 -> 63
                            else -> 103
                        })).toChar()
                    }

                    String(charArray).intern()
                }
                pos += c
                if (pos < length) {
                    c = s[pos].code
                    continue
                }
                // The second pass resets pos and uses chunk length 4 and key 15. The secondPart
                // flag ensures there are exactly two passes.
                if (secondPart) break
                s = ""
                length = s.length
                c = 4
                pos = -1
                key = 15
                secondPart = true
            }
            strings = ss
        }
    }

    override fun toString(): String {
        return strings[3] + type + strings[2] + domain + ""
    }

    /**
     * Uses the same two fields that equals compares, so providers that are equal have the same
     * hash.
     */
    override fun hashCode(): Int = type.hashCode() * 31 + domain.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RepoProvider) return false

        if (type != other.type) return false

        if (domain != other.domain) return false

        return true
    }
}
