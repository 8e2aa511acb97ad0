/*
 * Defines four Tab event values, each an EventData pair keyed by strings[3] whose value is another
 * entry of a string table that the companion decodes when it initializes.
 */
package com.jetbrains.toolbox.analytics

/**
 * The private constructor limits Tab to the four predefined companion values.
 */
class Tab private constructor(value: String) : EventData(strings[3] to value) {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeTable(
            arrayOf(Triple("", 8, 37), Triple("", 3, 54)),
            0x6f,
            intArrayOf(30, 11, 123, 35, 127, 66, 111)
        )

        val Overview = Tab(strings[1])
        val Versions = Tab(strings[2])
        val Settings = Tab(strings[0])
        val About = Tab(strings[4])

        /** Each segment is (data, length of the first chunk, key). */
        private fun decodeTable(segments: Array<Triple<String, Int, Int>>, singleMask: Int, masks: IntArray): Array<String> {
            val decoded = ArrayList<String>()
            for ((data, firstLength, key) in segments) {
                decodeSegment(data, firstLength, key, singleMask, masks, decoded)
            }
            return decoded.toTypedArray()
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, singleMask: Int, masks: IntArray, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into += decode(data.substring(start, start + length), key, singleMask, masks)
                start += length
                // A length prefix is read only while data remains, so the last chunk needs no
                // trailing prefix.
                if (start >= data.length) return
                // every further chunk is prefixed by its length
                length = data[start].code
                start++
            }
        }

        private fun decode(chunk: String, key: Int, singleMask: Int, masks: IntArray): String {
            val chars = chunk.toCharArray()
            // single characters get an extra mask
            if (chars.size < 2) {
                // A single character gets singleMask as well, so it decodes differently from the
                // same character at index 0 of a longer chunk.
                chars[0] = (chars[0].code xor singleMask).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
