/*
 * Describes a self-update: whether one is available, the target version and its notes, whether it
 * is running, compatibility issues, the filter in use and the current feed item. Display helpers
 * derive the shown name and version from these fields. equals, hashCode and toString are written
 * out over the seven constructor properties only. Their labels and the name come from a
 * twelve-entry message table, decoded once from two packed blocks of length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.WhatsNew

data class UpdateInfo(val updateAvailable: Boolean = false,
                 val latestVersion: String? = null,
                 val whats_new : WhatsNew? = null,
                 val updateRunning : Boolean = false,
                 val compatibilityIssues: List<String> = emptyList(),
                 val filter: SelfUpdateFilter = SelfUpdateFilter(emptyList()),
                 val currentFeedItem: RemoteFeedItem? = null) {
    /**
     * Recomputed from the decoded table on each read rather than stored per instance.
     */
    val name: String
        get() = messages[9]

    /**
     * Read from Build.version once when the instance is created. It is not a constructor property,
     * so equals, hashCode and toString ignore it.
     */
    val current : String = Build.version

    /**
     * Falls back to the running version unless an update is available and a target is known. For
     * example, updateAvailable true with latestVersion null still yields current.
     */
    val version : String
        get() = if (updateAvailable && latestVersion != null) latestVersion else current

    /**
     * Joins name and the derived version with one space.
     */
    val nameAndVersion
        get() = "$name $version"

    override fun toString(): String {
        // Each field follows its own decoded label, in declaration order except that the label
        // indices are not sequential.
        return messages[6]   + updateAvailable +
                messages[8]   + latestVersion +
                messages[7]   + whats_new +
                messages[4]   + updateRunning +
                messages[10] + compatibilityIssues +
                messages[2]    + filter +
                messages[3]   + currentFeedItem +
                ""
    }

    override fun hashCode(): Int {
        // Folds the seven constructor properties in declaration order with multiplier 31, counting
        // true as 1 and false or null as 0. This agrees with equals, which compares the same
        // seven.
        return (((((((if (this.updateAvailable) 1 else 0) * 31 + (this.latestVersion?.hashCode()
                ?: 0)) * 31 + (this.whats_new?.hashCode() ?: 0)) * 31 + (if (this.updateRunning) 1 else 0)) * 31 + this.compatibilityIssues.hashCode()) * 31 + this.filter.hashCode()) * 31 + (this.currentFeedItem?.hashCode()
                ?: 0))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is UpdateInfo) {
            return false
        }
        val realOther = other
        // Fields are compared in declaration order, and the first mismatch returns false.
        if ((this.updateAvailable == realOther.updateAvailable).not()) {
            return false
        }
        if ((this.latestVersion == realOther.latestVersion).not()) {
            return false
        }
        if ((this.whats_new == realOther.whats_new).not()) {
            return false
        }
        if ((this.updateRunning == realOther.updateRunning).not()) {
            return false
        }
        if ((this.compatibilityIssues == realOther.compatibilityIssues).not()) {
            return false
        }
        if ((this.filter == realOther.filter).not()) {
            return false
        }
        if ((this.currentFeedItem == realOther.currentFeedItem).not()) {
            return false
        }
        return true
    }

    companion object {

        // Message table, decoded chunk by chunk from two packed blocks with their own keys
        private val messages: Array<String> = run {
            val result = Array(12) { "" }
            var count = 0
            var packed = ""
            var key = 31
            var chunkLength = 6
            var secondBlock = false
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeChars(key, prepareChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packed.length) {
                    chunkLength = packed[pos].code
                    continue
                }
                // After the second block is read, the loop stops; otherwise the state is reset
                // below with the second block's key and first chunk length.
                if (secondBlock) {
                    break
                }
                packed = ""
                key = 115
                chunkLength = 22
                pos = -1
                secondBlock = true
            }
            result
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR, before decodeChars applies the
            // shared per-index masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 125
                    2 -> 3
                    3 -> 124
                    4 -> 63
                    5 -> 73
                    else -> 117
                }
                // Each char is XORed with the key combined with a mask chosen by index modulo 7,
                // so index 9 reuses the mask of index 2.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
