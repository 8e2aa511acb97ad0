/*
 * Defines a fixed set of analytics notification kinds, each built from a string decoded once when
 * the companion loads. Two packed inputs fill an eight-slot array. Slot 3 is never a constant; it
 * is the key shared by every instance.
 */
package com.jetbrains.toolbox.analytics

/**
 * Every instance pairs decoded slot 3 with its own type for EventData.
 */
class Notification private constructor(type: String) : EventData(encodedStrings[3] to type) {

    companion object {
        private val encodedStrings: Array<String> = run {
            val strings = arrayOfNulls<String>(8)
            val count = decodeSegments("", 17, 7, strings, 0)
            // Starts at the count returned by the first call, so this input continues after the
            // slots the first one filled.
            decodeSegments("", 28, 25, strings, count)
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        val closeIDEs = Notification(encodedStrings[0])
        val incompatibleUpdate = Notification(encodedStrings[1])
        val editProxySettings = Notification(encodedStrings[2])
        val updateError = Notification(encodedStrings[4])
        val confirmUninstall = Notification(encodedStrings[5])
        val uninstallFeedback = Notification(encodedStrings[7])
        val untrustedCertificate = Notification(encodedStrings[6])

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
                // The char right after each segment gives the next segment's length, and the
                // increment at the top of the loop skips over it.
                segmentLength = data[index].code
            }
        }

        // Single-character segments get an extra mask on their only char
        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // Only one-char segments are XORed with 0x73 first; after that they are decoded
                // like the rest.
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 126
                    1 -> 13
                    2 -> 115
                    3 -> 25
                    4 -> 113
                    5 -> 88
                    else -> 115
                }
                // With key 7, position 0 uses 7 xor 126 = 121, and the masks repeat every seven
                // chars.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
