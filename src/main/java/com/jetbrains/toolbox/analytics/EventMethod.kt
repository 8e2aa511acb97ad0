/*
 * Defines two EventMethod values, url and token. Each hands EventData the pair of strings[0] and
 * its own entry from a three-entry table decoded once in the companion's init.
 */
package com.jetbrains.toolbox.analytics

class EventMethod private constructor(value: String) : EventData(strings[0] to value) {

    companion object {

        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0

            val s = ""
            val length = s.length
            var cnt = 6
            // The mask cycles by index mod 7 and is XORed with key. A one-char chunk first gets an
            // extra XOR with 9. With key 74 at index 0, the mask gives 74 xor 93 = 23.
            val decode = { key: Int, str: String ->
                val bytes = str.toCharArray()
                if (bytes.size < 2)
                    bytes[0] = (bytes[0].code xor 9).toChar()
                String(bytes.mapIndexed { i, c ->
                    val k = when (i % 7) {
                        0 -> 93
                        1 -> 92
                        2 -> 74
                        3 -> 45
                        4 -> 94
                        5 -> 103
                        else -> 9
                    }

                    (c.code xor (key xor k)).toChar()
                }.toCharArray()).intern()
            }

            var i = -1

            // Length-prefixed chunks, all decoded with the same key
            outer@ while (true) {
                i += 1
                val chunk = s.substring(i, i + cnt)

                decoded[count++] = decode(74, chunk)
                i += cnt

                if (i < length)
                    cnt = s[i].code
                else
                    break@outer
            }

            // This cast holds only if a chunk has filled every one of the three slots.
            strings = decoded as Array<String>
        }

        val url = EventMethod(strings[1])
        val token = EventMethod(strings[2])
    }
}
