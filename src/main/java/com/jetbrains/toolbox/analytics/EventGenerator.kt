/*
 * Defines five EventGenerator values. Each one hands EventData a pair made of a shared key,
 * strings[3], and one other entry of a six-entry table that the companion's first init decodes.
 * Companion blocks run top to bottom, so the table is filled before the reserved array is set up
 * and before any instance is built. The companion also holds one nullable array, which
 * loadReserved or prepare reads and storeReserved or flush replaces.
 */
package com.jetbrains.toolbox.analytics

class EventGenerator private constructor(generator: String) : EventData(strings[3] to generator) {

    companion object {

        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(6)
            var count = 0

            var s = ""
            var length = s.length
            var cnt = 10
            var i = -1

            // Each char is XORed with key xor a mask that cycles by index mod 7. At index 8, 8 % 7
            // = 1 picks 70, so with key 14 the XOR is 72. A one-char chunk is first XORed with
            // 123.
            val decode = { key: Int, str: String ->
                val bytes = str.toCharArray()
                if (bytes.size < 2)
                    bytes[0] = (bytes[0].code xor 123).toChar()
                String(bytes.mapIndexed { i, c ->
                    val k = when (i % 7) {
                        0 -> 7
                        1 -> 70
                        2 -> 87
                        3 -> 71
                        4 -> 28
                        5 -> 107
                        else -> 123
                    }

                    (c.code xor (key xor k)).toChar()
                }.toCharArray()).intern()
            }

            // Two segments of length-prefixed chunks, each decoded with its own key
            outer@ while (true) {
                // Moves past the one-char length prefix. The first chunk of each segment has no
                // prefix: it is sized by cnt and starts at index 0.
                i += 1
                val chunk = s.substring(i, i + cnt)

                decoded[count++] = decode(14, chunk)
                i += cnt

                if (i < length) {
                    cnt = s[i].code
                    continue@outer
                }

                s = ""
                length = s.length
                cnt = 8
                i = -1

                while (true) {
                    i += 1
                    val next = s.substring(i, i + cnt)

                    decoded[count++] = decode(124, next)
                    i += cnt

                    if (i < length)
                        cnt = s[i].code
                    else
                        break@outer
                }
            }

            // The cast holds only if the two segments together yield exactly six chunks, filling
            // every slot.
            strings = decoded as Array<String>
        }

        private var reserved: Array<String?>? = null

        init {
            // Fills the slot only when it is still null, here with four null entries.
            if (loadReserved() == null) {
                storeReserved(arrayOfNulls(4))
            }
        }

        val mouse = EventGenerator(strings[2])
        val keyboard = EventGenerator(strings[4])
        val hotkey = EventGenerator(strings[1])
        val userInput = EventGenerator(strings[0])
        val windowActivation = EventGenerator(strings[5])

        fun storeReserved(value: Array<String?>?) {
            reserved = value
        }

        fun loadReserved(): Array<String?>? {
            return reserved
        }

        fun prepare(): Array<String?>? = loadReserved()

        fun flush(value: Array<String?>?) = storeReserved(value)
    }
}
