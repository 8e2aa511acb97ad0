/*
 * Handles URIs that carry one particular host and a path prefix by switching the internal-mode
 * flag in the settings on or off. The flag changes only on an exact path match, and each change is
 * logged and shown as a translated notification. The host, paths and messages are looked up by
 * index in a string table that is built once, when the companion object is first initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import kotlinx.coroutines.flow.updateAndGet
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications
) : ProtocolHandler {

    companion object {
        /**
         * Every lookup below indexes this table, so the indexes in canHandle and handle must stay
         * below its size of 14.
         */
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks, each a run of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(14)
            var count = 0
            var block = ""
            var length = block.length
            var chunkLength = 22
            var key = 93
            var offset = -1
            var lastBlock = false
            while (true) {
                // Offset starts at -1, so this step lands on 0 for the first chunk and later skips
                // the length-prefix character that sits before each further chunk.
                offset++
                table[count++] = decodeChunk(key, chunkChars(block.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = block[offset].code
                } else if (!lastBlock) {
                    block = ""
                    length = block.length
                    chunkLength = 22
                    key = 95
                    offset = -1
                    lastBlock = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun chunkChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A chunk of a single character gets an extra XOR with 0x7c before the positional mask
            // is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is XORed with the block key.
                val mask = when (index % 7) {
                    0 -> 3
                    1 -> 69
                    2 -> 62
                    3 -> 103
                    4 -> 72
                    5 -> 1
                    else -> 124
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun canHandle(uri: URI): Boolean {
        // A URI must match both the host and the path prefix.
        return (uri.host == STRINGS[13]) && (uri.path.startsWith(STRINGS[11]))
    }

    override suspend fun handle(uri: URI) {
        // Any other path leaves the settings unchanged and shows no notification.
        if (uri.path == STRINGS[5]) {
            // updateAndGet applies the copy atomically and may run the lambda again on contention,
            // so only internal.enabled changes.
            settingsManager.settings.updateAndGet { prevSettings ->
                prevSettings.copy(internal = prevSettings.internal.copy(enabled = true))
            }

            Logger.info(STRINGS[2])
            notifications.showInfoMessage(i18n.tr(STRINGS[6]))
        } else if (uri.path == STRINGS[1]) {
            settingsManager.settings.updateAndGet { prevSettings ->
                prevSettings.copy(internal = prevSettings.internal.copy(enabled = false))
            }

            Logger.info(STRINGS[0])
            notifications.showInfoMessage(i18n.tr(STRINGS[12]))
        }
    }
}
