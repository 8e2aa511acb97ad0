/*
 * Defines a fixed set of analytics event types whose strings are decoded once when the companion
 * loads. The decoded array is declared before the constants, so it is filled before any
 * constructor reads from it.
 */
package com.jetbrains.toolbox.analytics

/**
 * Each instance pairs decoded slot 3 with its own type string for EventData.
 */
class EventType private constructor(type: String) : EventData(encodedStrings[3] to type) {

    companion object {
        private val encodedStrings: Array<String> = run {
            val strings = arrayOfNulls<String>(5)
            // The returned next free slot becomes the second call's start, so both inputs fill one
            // array.
            val count = decodeSegments("", 18, 64, strings, 0)
            decodeSegments("", 4, 82, strings, count)
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        val installed = EventType(encodedStrings[2])
        val manuallyInstalled = EventType(encodedStrings[0])
        val childInstalled = EventType(encodedStrings[1])
        val online = EventType(encodedStrings[4])

        // Splits the data into length-prefixed segments and decodes each one into the array
        private fun decodeSegments(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var segmentLength = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decode(key, prepare(data.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= data.length) {
                    return count
                }
                // The next length is the char after a segment: with firstLength 18, indices 0..17
                // form the first segment, index 18 holds the length, and index 19 starts the next.
                segmentLength = data[index].code
            }
        }

        // Single-character segments get an extra mask on their only char
        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 52
                    2 -> 118
                    3 -> 103
                    4 -> 93
                    5 -> 37
                    else -> 114
                }
                // With key 64, position 0 uses 64 xor 26 = 90.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
