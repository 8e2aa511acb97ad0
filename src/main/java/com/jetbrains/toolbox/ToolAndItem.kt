/*
 * Pairs a remote entry model with one of its feed items as a value type, with equality, hash and
 * text form written out over both fields. On first use, the companion decodes a six-entry message
 * table from two packed blocks. Each block is split into length-prefixed chunks, and each chunk
 * passes through prepareChars and then decodeChars. toString draws its labels from that table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class ToolAndItem(val tool: ApplicationManagerModelRemoteEntryModel, val item: RemoteFeedItem) {

    companion object {

        // Message table, decoded chunk by chunk from two packed blocks with their own keys
        private val messages: Array<String> = run {
            val result = Array(6) { "" }
            var count = 0
            var packed = ""
            var key = 122
            var chunkLength = 4
            var secondBlock = false
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeChars(key, prepareChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // While characters remain, the one at the current position gives the next chunk's
                // length, and the next round skips over it.
                if (pos < packed.length) {
                    chunkLength = packed[pos].code
                    continue
                }
                // When the first block runs out, the loop reloads key, first chunk length and
                // position for the second block. count keeps running, so the second block's
                // entries land after the first block's. The flag ends the loop after the second
                // block.
                if (secondBlock) {
                    break
                }
                packed = ""
                key = 23
                chunkLength = 17
                pos = -1
                secondBlock = true
            }
            result
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR before decodeChars applies the
            // per-index masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 60
                    2 -> 59
                    3 -> 80
                    4 -> 123
                    5 -> 93
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return messages[4]   + tool +
                messages[3]   + item +
                ""
    }

    override fun hashCode(): Int {
        // Combines both field hashes with multiplier 31; equals compares the same two fields, so
        // equal pairs hash alike.
        return ((this.tool.hashCode()) * 31 + this.item.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ToolAndItem) {
            return false
        }
        val realOther = other
        // tool is compared before item, and the first mismatch returns false.
        if ((this.tool == realOther.tool).not()) {
            return false
        }
        if ((this.item == realOther.item).not()) {
            return false
        }
        return true
    }
}
