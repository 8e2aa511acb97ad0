/*
 * Holds a checksum as an algorithm name and a value, serializable through kotlinx.serialization,
 * with hand-written equality, hashing and text form. The companion's init runs during the class's
 * static initialization, before any instance exists, and fills a private nine-entry string table.
 * toString uses entries 5 and 1 of that table as fixed text around alg and value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class RemoteChecksum(val alg: String, val value: String) {
    companion object {
        private lateinit var strings: Array<String>

        // Builds the string table from two encoded parts; the first is decoded with key 80, the second with key 16.
        init {
            val ss = Array<String>(9) { "" }
            var i = 0
            var s = ""
            var length = s.length
            var c = 6
            var pos = -1
            var key = 80
            var secondPart = false
            while (true) {
                // Each pass takes c characters starting one past pos. The character right after
                // that chunk sets the next chunk's length, so the encoded text alternates length
                // characters with payload.
                pos++
                val part = s.substring(pos, pos + c)
                ss[i++] = run {
                    val charArray = part.toCharArray()
                    // A chunk shorter than two characters gets one extra XOR on its first
                    // character before the main loop.
                    if (charArray.size < 2) {
                        charArray[0] = (charArray[0].code xor 89).toChar()
                    }
                    val size = charArray.size

                    for (index in 0 until size) {
                        val char = charArray[index]
                        // The mask is the part's key XORed with a value picked by index % 7, so it
                        // repeats every seven characters; index 8, for example, uses the same
                        // value as index 1 (105).
                        charArray[index] = (char.code xor (key xor when (index % 7) {
                            0 -> 90
                            1 -> 105
                            2 -> 22
                            3 -> 45
                            4 -> 76
                            5 -> 114
                            else -> 89
                        })).toChar()
                    }

                    String(charArray).intern()
                }
                pos += c
                if (pos < length) {
                    c = s[pos].code
                    continue
                }
                // When the first part runs out, the loop switches once to the second part with a
                // new key and a starting chunk length of 4. The end of the second part ends the
                // loop.
                if (secondPart) break
                s = ""
                length = s.length
                c = 4
                pos = -1
                key = 16
                secondPart = true
            }
            strings = ss
        }
    }

    override fun toString(): String {
        return strings[5] + alg + strings[1] + value + ""
    }

    /**
     * Combines both fields as alg hash * 31 + value hash, and equals compares the same two fields,
     * so equal checksums always hash equally.
     */
    override fun hashCode(): Int = alg.hashCode() * 31 + value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RemoteChecksum) return false

        if (alg != other.alg) return false

        if (value != other.value) return false

        return true
    }
}
