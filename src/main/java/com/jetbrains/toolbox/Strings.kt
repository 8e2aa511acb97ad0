/*
 * Holds two optional strings and converts between them and a single joined string. join
 * concatenates them around the companion's delimiter, and split turns a joined string back into a
 * Strings instance. On first use, the companion builds its message table by slicing a packed
 * string into length-prefixed chunks and passing each chunk through prepareChars and then
 * decodeChars. split uses the first table entry as its error prefix.
 */
package com.jetbrains.toolbox

class Strings (val string1 : String? = null, val string2 : String? = null){

    fun join(): String? {

        // Null is returned only when both parts are null; a single null part counts as empty, so
        // Strings("a", null) gives "a" followed by the delimiter.
        if (string1 == null && string2 == null){
            return null
        } else {
            return (string1 ?: "") + delimiter + (string2 ?: "")
        }

    }

    companion object {
        private const val delimiter: String = ""

        // Message table, decoded chunk by chunk from its packed form
        private val messages: Array<String> = run {
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            var chunkLength = 14
            var pos = -1
            while (true) {
                // The position starts at -1 so this step lands on the first chunk; on later rounds
                // it skips the length character read below.
                pos++
                result[count++] = decodeChars(35, prepareChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) {
                    break
                }
                chunkLength = packed[pos].code
            }
            result
        }

        public fun split(joinedString: String): Strings {
            val arr = joinedString.split(delimiter)
            // More than two pieces cannot fit two fields, so the whole input is reported after the
            // decoded prefix.
            if (arr.size > 2)
                throw IllegalArgumentException(messages[0] + joinedString)
            if (arr.size == 1)
                return Strings(string1 = arr[0])
            val str1 = arr[0]
            val str2 = arr[1]
            // Empty pieces become null, so a missing half comes back as a null field.
            return Strings(
                string1 = if (str1.isEmpty()) null else str1,
                string2 = if (str2.isEmpty()) null else str2
                          )
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 22
                    2 -> 7
                    3 -> 22
                    4 -> 56
                    5 -> 52
                    else -> 48
                }
                // Each char is XORed with the key combined with a mask picked by index modulo 7,
                // so indices 0, 7 and 14 share one mask.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
