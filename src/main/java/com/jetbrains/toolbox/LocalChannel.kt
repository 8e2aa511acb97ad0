/*
 * Describes a channel found on disk: its directory, application type, channel id, and whether it
 * was detected or is still installing. It can be narrowed to an ApplicationIdAndChannel key, and
 * its custom toString shows only a decoded prefix and the directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

/**
 * Equality and hashCode still come from the data class and cover all five fields. Only toString is
 * overridden.
 */
data class LocalChannel(val isDetected: Boolean,
                        val channelDirectory: File,
                        val applicationType: String,
                        val channelId: String,
                        val isInstalling: Boolean) {

    /**
     * Drops the directory and both flags, so two channels that differ only in those fields map to
     * equal keys.
     */
    fun toApplicationIdAndChannel(): ApplicationIdAndChannel {
        return ApplicationIdAndChannel(applicationType, channelId)
    }

    companion object {
        private val strings = decodeStrings()

        // Encoded blocks are runs of length-prefixed chunks; the first chunk's length is given separately
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(7)
            val blocks = arrayOf("", "")
            val keys = intArrayOf(59, 45)
            // The first blocks' opening chunks are 15 and 9 chars long. Later lengths are read
            // from separator chars.
            val firstLengths = intArrayOf(15, 9)
            var index = 0
            for (block in blocks.indices) {
                val it = blocks[block]
                var delim = firstLengths[block]
                var start = 0
                while (true) {
                    // Each chunk is XORed with its block's key, 59 or 45, after prepareChars.
                    strings[index++] = xor(keys[block], prepareChars(it.substring(start, start + delim)))
                    start += delim
                    if (start >= it.length) {
                        break
                    }
                    delim = it[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra fixed mask
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun xor(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 6
                    2 -> 103
                    3 -> 81
                    4 -> 44
                    5 -> 120
                    else -> 97
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Prints decoded slot 2 followed by the directory's path and omits the type, id and flags.
        return "${strings[2]}$channelDirectory"
    }
}
