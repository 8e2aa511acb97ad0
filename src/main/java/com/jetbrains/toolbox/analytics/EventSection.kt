/*
 * Defines five EventSection values. Each passes EventData a pair of the shared key strings[4] and
 * one other entry of a six-entry table. The companion's init decodes the table from two chunked
 * segments. The instances are declared after it, so the constructor's read of strings[4] sees a
 * filled array.
 */
package com.jetbrains.toolbox.analytics

class EventSection private constructor(section: String) : EventData(strings[4] to section) {

    companion object {

        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(6)
            var count = 0

            var s = ""
            var length = s.length
            var cnt = 8
            var i = -1

            val decode = { key: Int, str: String ->
                val bytes = str.toCharArray()
                if (bytes.size < 2)
                    bytes[0] = (bytes[0].code xor 101).toChar()
                String(bytes.mapIndexed { i, c ->
                    val k = when (i % 7) {
                        0 -> 34
                        1 -> 2
                        2 -> 94
                        3 -> 30
                        4 -> 11
                        5 -> 73
                        else -> 101
                    }

                    (c.code xor (key xor k)).toChar()
                }.toCharArray()).intern()
            }

            // Two segments of length-prefixed chunks, each decoded with its own key
            outer@ while (true) {
                // Steps over the one-char length prefix before each chunk. The first chunk of each
                // segment is sized by cnt instead (8, then 7).
                i += 1
                val chunk = s.substring(i, i + cnt)

                // The first segment uses key 72, so at index 0 chars are XORed with 72 xor 34 =
                // 106.
                decoded[count++] = decode(72, chunk)
                i += cnt

                if (i < length) {
                    cnt = s[i].code
                    continue@outer
                }

                s = ""
                length = s.length
                cnt = 7
                i = -1

                while (true) {
                    i += 1
                    val next = s.substring(i, i + cnt)

                    decoded[count++] = decode(125, next)
                    i += cnt

                    if (i < length)
                        cnt = s[i].code
                    else
                        break@outer
                }
            }

            // Holds only when the two segments together give exactly six chunks.
            strings = decoded as Array<String>
        }

        val configuration = EventSection(strings[5])
        val tools = EventSection(strings[3])
        val updates = EventSection(strings[1])
        val proxy = EventSection(strings[2])
        val internal = EventSection(strings[0])
    }
}
