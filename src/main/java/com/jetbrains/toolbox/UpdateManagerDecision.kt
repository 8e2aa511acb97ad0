/*
 * Holds the result of an update-manager check: whether auto-update is on, the feed item to install
 * next, or null when there is none, and the UpdateInfo the result was based on. As a data class it
 * gets value equality and copy. The companion builds a five-entry string table once with this
 * file's private decode and toKeyedChars helpers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class UpdateManagerDecision(
    val isAutoUpdateEnabled: Boolean,
    val nextUpdate: RemoteFeedItem?,
    val model: UpdateInfo
) {
    companion object {
        // Encoded string table, split into length-prefixed chunks and decoded once
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 5
            var offset = -1
            // Each pass decodes a chunk whose length comes from the char just before it. The first
            // data set is decoded with key 14. The loop then resets to the second set, with key
            // 112 and a first chunk length of '*'.code, and stops when that set runs out.
            outer@ while (true) {
                var key = 14
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(key, toKeyedChars(chunk))
                    if (stage == 0) {
                        result[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        result[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = '*'.code
                        offset = -1
                    }
                    key = 112
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
    }
}

/**
 * XORs each char in place with the key combined with a mask picked by position modulo 7, then
 * interns the result.
 */
private fun decode(i: Int, s: CharArray): String {
    for (j in s.indices) {
        val mask = when (j % 7) {
            0 -> 111
            1 -> 13
            2 -> 123
            3 -> 48
            4 -> 107
            5 -> 66
            else -> 80
        }
        s[j] = (s[j].code xor (i xor mask)).toChar()
    }
    return String(s).intern()
}

/**
 * Only a single-char string gets an extra XOR with 0x50 before decoding.
 */
private fun toKeyedChars(s: String): CharArray {
    val result = s.toCharArray()
    if (result.size < 2) {
        result[0] = result[0].code.xor(0x50).toChar()
    }
    return result
}
