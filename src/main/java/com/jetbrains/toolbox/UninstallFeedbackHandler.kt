/*
 * Opens a feedback page after an application is uninstalled, unless another install of the same
 * application type is still in place. onApplicationUninstalled reads the uninstall feedback from
 * the item's feed entry and scans the current local items held by LocalApplications. It logs the
 * outcome and then either stops or passes the feed entry and feedback to the openUrl callback. Log
 * messages and the handler name come from a string table that the companion object builds once
 * with this file's private decode and toKeyedChars helpers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import org.tinylog.kotlin.Logger

class UninstallFeedbackHandler(
    private val locals: LocalApplications,
    private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit
) : ApplicationHandler() {

    override val name: String
        get() = strings[2]

    /**
     * Returns early, with no log, when the feed entry has no uninstall feedback, so the callback
     * is never called for such items.
     */
    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        val feedItem = item.feedItem
        val feedback = feedItem.uninstall?.feedback ?: return

        // A remaining install counts only if it has the same application type, a different channel
        // id and is not a detected install, so the channel being removed never blocks feedback;
        // for example, removing channel A while channel B of the same type is still managed logs
        // and skips the callback.
        val remainingItem = locals.localItems.value.find {
            it.applicationType == item.applicationType && it.channelId != item.channelId && !it.isDetected
        }
        if (remainingItem != null) {
            Logger.info(strings[1] + "${item.applicationType}")
            return
        }

        Logger.info(strings[0] + "${item.applicationType}" + strings[3])
        openUrl(feedItem, feedback)
    }

    companion object {
        // Encoded string table, split into length-prefixed chunks and decoded once
        private val strings: Array<String> = run {
            // Slots are filled in order through index; the handler reads entries 0 to 3.
            val result = arrayOfNulls<String>(6)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '3'.code
            var offset = -1
            outer@ while (true) {
                var key = 12
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    // With stage -1 the loop reads the first data set with key 12; when that set
                    // runs out it switches to the second set with key 16 and chunk length 7, and
                    // stage 0 leaves the outer loop once that set is exhausted too.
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
                        chunkLength = 7
                        offset = -1
                    }
                    key = 16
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
 * XORs each char in place with the key combined with a mask chosen by position modulo 7, so the
 * mask pattern repeats every seven chars, and returns the interned result.
 */
private fun decode(i: Int, s: CharArray): String {
    for (j in s.indices) {
        val mask = when (j % 7) {
            0 -> 26
            1 -> 45
            2 -> 20
            3 -> 14
            4 -> 3
            5 -> 85
            else -> 27
        }
        s[j] = (s[j].code xor (i xor mask)).toChar()
    }
    return String(s).intern()
}

/**
 * Only a single-char string gets an extra XOR before decoding; longer strings pass through
 * unchanged.
 */
private fun toKeyedChars(s: String): CharArray {
    val result = s.toCharArray()
    if (result.size < 2) {
        result[0] = result[0].code.xor(0x1b).toChar()
    }
    return result
}
