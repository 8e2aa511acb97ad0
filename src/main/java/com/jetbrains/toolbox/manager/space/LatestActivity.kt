/*
 * Holds a serializable activity timestamp whose equality, hash and text form all depend only on
 * that one Long. At class initialization the companion builds a four-slot string table by cutting
 * length-prefixed chunks from two blocks and passing each chunk through toScrambledChars and then
 * decryptString. toString reads slot 3 of that table as its prefix. The companion also holds a
 * nullable IntArray behind static accessors, cleared before the table is built.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class LatestActivity(val timestamp: Long) {
    companion object {
        /**
         * Shared by all instances; set to null at the start of class initialization and otherwise
         * changed only through setFlags.
         */
        private var flagTable: IntArray? = null

        /**
         * Filled once by the init block; toString reads index 3, so the table needs at least four
         * slots.
         */
        private val strings: Array<String?>

        /**
         * Only inputs shorter than two chars are changed, by XOR of the first char with 0x70;
         * longer inputs come back as they are.
         */
        private fun toScrambledChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
                return chars
            }
            return chars
        }

        /**
         * Rewrites the array in place: each char is XORed with initialKey XOR one of seven
         * constants chosen by position modulo 7, so the pattern repeats every seven chars. The
         * result is interned.
         */
        private fun decryptString(
            initialKey: Int,
            sensitiveChars: CharArray
        ): String {
            var i = 0
            while (true) {
                if (sensitiveChars.size <= i) {
                    break
                }

                sensitiveChars[i] = (sensitiveChars[i].code xor (initialKey xor
                        when (i % 7) {
                            0 -> 24
                            1 -> 122
                            2 -> 37
                            3 -> 8
                            4 -> 18
                            5 -> 37
                            else -> 112
                        })).toChar()

                i++
            }
            return String(sensitiveChars).intern()
        }

        // Builds the string table from two length-prefixed encrypted blocks, the first with key 6, the second with key 117.
        init {
            setFlags(null)
            val table = arrayOfNulls<String>(4)
            var count = 0
            var encryptedStrings = ""
            var dataLength = encryptedStrings.length
            // The first chunk length is 10, the code of the newline char; later lengths come from
            // the char just after each chunk.
            var chunkLength = '\n'.code
            var currentIndex = -1
            var key = 6
            var secondBlock = false

            while (true) {
                // Moves past the length char read on the previous pass; starting at -1 makes the
                // first chunk begin at index 0.
                currentIndex++
                val substring: String =
                    encryptedStrings.substring(currentIndex, currentIndex + chunkLength)
                val decrypted: String = decryptString(key, toScrambledChars(substring))
                // count keeps growing across both blocks into the same table.
                table[count++] = decrypted
                currentIndex += chunkLength
                if (currentIndex < dataLength) {
                    chunkLength = encryptedStrings[currentIndex].code
                    continue
                }
                // Once the first block ends, the second is set up with chunk length 6 and key 117;
                // this flag ends the loop after it.
                if (secondBlock) {
                    break
                }
                encryptedStrings = ""
                dataLength = encryptedStrings.length
                chunkLength = 6
                currentIndex = -1
                key = 117
                secondBlock = true
            }
            strings = table
        }

        @JvmStatic
        fun getFlags(): IntArray? {
            return flagTable
        }

        @JvmStatic
        fun setFlags(flags: IntArray?) {
            flagTable = flags
        }
    }

    override fun toString(): String {
        val prefix: String? = strings[3]
        val builder: java.lang.StringBuilder = (java.lang.StringBuilder()).append(prefix)
        return builder.append(this.timestamp).append("").toString()
    }

    /**
     * Uses only timestamp, matching equals, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        return this.timestamp.hashCode()
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is LatestActivity) {
            return false
        } else {
            val activity: LatestActivity = other
            return if (this.timestamp != activity.timestamp) false else true
        }
    }
}
