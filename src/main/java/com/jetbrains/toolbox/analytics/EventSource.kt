/*
 * Defines nine EventSource values. Each hands EventData the pair of the shared key strings[4] and
 * one other entry of a ten-entry table, decoded once in the companion's init. The table comes from
 * two segments of chunks: the first is read with key 110, the second with key 61. In each segment,
 * every chunk after the first is sized by a one-char prefix.
 */
package com.jetbrains.toolbox.analytics

class EventSource private constructor(source: String) : EventData(strings[4] to source) {

    companion object {

        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(10)
            var count = 0

            var s = ""
            var length = s.length
            var cnt = 11
            // For index 2 the mask is 114, so under key 61 a char is XORed with 61 xor 114 = 79.
            val decode = { key: Int, str: String ->
                val bytes = str.toCharArray()
                if (bytes.size < 2)
                    bytes[0] = (bytes[0].code xor 51).toChar()
                String(bytes.mapIndexed { i, c ->
                    val k = when (i % 7) {
                        0 -> 106
                        1 -> 82
                        2 -> 114
                        3 -> 39
                        4 -> 122
                        5 -> 78
                        else -> 51
                    }

                    (c.code xor (key xor k)).toChar()
                }.toCharArray()).intern()
            }

            var i = -1

            // Two segments of length-prefixed chunks, each decoded with its own key
            outer@ while (true) {
                i += 1
                val chunk = s.substring(i, i + cnt)

                decoded[count++] = decode(110, chunk)
                i += cnt

                if (i < length) {
                    cnt = s[i].code
                    continue@outer
                }

                // Switches to the second segment: i is reset to -1 and cnt to the first chunk's
                // length 14, so the inner loop starts at index 0.
                s = ""
                length = s.length
                cnt = 14
                i = -1

                while (true) {
                    i += 1
                    val next = s.substring(i, i + cnt)

                    decoded[count++] = decode(61, next)
                    i += cnt

                    if (i < length)
                        cnt = s[i].code
                    else
                        break@outer
                }
            }

            // All ten slots must be filled: nine go to the instances below and one is the key.
            strings = decoded as Array<String>
        }

        val toolTab = EventSource(strings[9])
        val toolSettings = EventSource(strings[2])
        val toolboxSettings = EventSource(strings[3])
        val header = EventSource(strings[7])
        val toolOverview = EventSource(strings[1])
        val toolVersions = EventSource(strings[5])
        val otherVersions = EventSource(strings[8])
        val serviceTab = EventSource(strings[0])
        val serviceOverview = EventSource(strings[6])
    }
}
