/*
 * Defines a fixed set of SelectedItem event values and maps incoming strings to them. Each value
 * is an EventData pair whose key is names[0] and whose value is another decoded name. When the
 * companion initializes, it decodes two string tables. The instances are built from one table, and
 * mapValueToEventData matches input against the other. Decoding splits each segment into
 * length-prefixed chunks and XORs every character with a key and a repeating seven-entry mask.
 */
package com.jetbrains.toolbox.analytics

import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so only the companion's predefined values exist, and every one of
 * them uses names[0] as its key.
 */
class SelectedItem private constructor(selectedItem: String) : EventData(names[0] to selectedItem) {

    companion object {
        // Encoded string tables, decoded once when the class is loaded
        private val names: Array<String> = decodeTable(
            arrayOf(Triple("", 13, 32), Triple("", 8, 74)),
            0x45,
            intArrayOf(44, 39, 97, 5, 52, 104, 69)
        )
        private val strings: Array<String> = decodeTable(
            arrayOf(Triple("", 14, 38), Triple("", 6, 39)),
            0x7d,
            intArrayOf(108, 30, 107, 70, 41, 60, 125)
        )

        val Rollback = SelectedItem(names[10])
        val InstallSkipped = SelectedItem(names[1])
        val Settings = SelectedItem(names[11])
        val Uninstall = SelectedItem(names[12])
        val Show = SelectedItem(names[6])
        val Update = SelectedItem(names[4])
        val SkipUpdate = SelectedItem(names[5])
        val Downgrade = SelectedItem(names[7])
        val ConfigureResharper = SelectedItem(names[9])
        val OtherVersions = SelectedItem(names[8])
        val Remove = SelectedItem(names[2])
        val WhatsNew = SelectedItem(names[3])

        /**
         * Compares the receiver with the strings entries in branch order and returns the first
         * match's instance. Two entries both lead to Update. An unknown value is logged at info
         * level after strings[9] and yields null.
         */
        fun String.mapValueToEventData(): EventData? = when (this) {
            strings[ 0 ] -> OtherVersions
            strings[ 2 ] -> Rollback
            strings[ 3 ] -> WhatsNew
            strings[ 4 ] -> Update
            strings[ 5 ] -> InstallSkipped
            strings[ 6 ] -> Settings
            strings[ 7 ] -> Uninstall
            strings[ 8 ] -> ConfigureResharper
            strings[ 10 ] -> SkipUpdate
            strings[ 11 ] -> Update
            strings[ 12 ] -> Show
            strings[ 13 ] -> Downgrade
            else -> {
                Logger.info(strings[ 9 ] + this)
                null
            }

        }

        /** Each segment is (data, length of the first chunk, key). */
        private fun decodeTable(segments: Array<Triple<String, Int, Int>>, singleMask: Int, masks: IntArray): Array<String> {
            val decoded = ArrayList<String>()
            for ((data, firstLength, key) in segments) {
                decodeSegment(data, firstLength, key, singleMask, masks, decoded)
            }
            return decoded.toTypedArray()
        }

        /**
         * The first chunk's length is firstLength, and each later length is the char code just
         * before that chunk. For example, firstLength 3 and a data[3] with code 2 give the chunks
         * [0,3) and [4,6). The loop stops once start reaches or passes the end of data.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, singleMask: Int, masks: IntArray, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into += decode(data.substring(start, start + length), key, singleMask, masks)
                start += length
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
                // A one-character chunk is XORed with singleMask before the per-index step.
                chars[0] = (chars[0].code xor singleMask).toChar()
            }
            for (index in chars.indices) {
                // Each character is XORed with key xor masks[index % 7], so the mask pattern
                // repeats every seven characters. For example, key 5 and mask 3 turn 'A' (65) into
                // 65 xor 6 = 71.
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
