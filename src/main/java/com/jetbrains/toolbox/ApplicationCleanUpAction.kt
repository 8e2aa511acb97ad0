/*
 * Removes installed applications one by one, skipping any whose install directory is among the
 * latest directories. Each removal goes to ApplicationRemoveBuildAction with the shared progress
 * and a callback that reports the removed item. A failed removal is logged and collected instead
 * of ending the loop, so later items are still tried. Once the loop ends, all collected failures
 * are passed to errorResult together.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(
    private val items: List<LocalFeedItem>,
    private val latestDirs: List<File>,
    private val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
    private val progress: ActionProgress
) {

    companion object {
        private val XOR_TABLE = intArrayOf(50, 45, 55, 96, 98, 104, 23)

        // Encoded log messages, decoded once when the class is loaded
        private val strings: Array<String> = run {
            val result = ArrayList<String>(9)
            decodeSegment("", 13, 112, result)
            decodeSegment("", 8, 58, result)
            result.toTypedArray()
        }

        // The source holds length-prefixed chunks; the first chunk's length is given separately
        private fun decodeSegment(source: String, firstLength: Int, key: Int, result: MutableList<String>) {
            // Every chunk after the first is preceded by one character whose code is that chunk's
            // length. The loop decodes a chunk, then reads the next length character, and stops
            // once the index reaches the end of the source.
            var length = firstLength
            var index = 0
            while (true) {
                result += decodeString(key, source.substring(index, index + length))
                index += length
                if (index >= source.length) {
                    return
                }
                length = source[index].code
                index++
            }
        }

        private fun decodeString(key: Int, value: String): String {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            for (index in chars.indices) {
                // Each character is XORed with the key combined with a table entry picked by
                // position modulo 7, so the pattern repeats every seven characters.
                chars[index] = (chars[index].code xor (key xor XOR_TABLE[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun start() {
        val exceptions = mutableListOf<Throwable>()
        for (item in items) {
            // File equality compares paths, so an item is kept only when its install path matches
            // a latest directory exactly.
            if (latestDirs.contains(File(item.installDir))) {
                Logger.info(strings[4] + item.feedItem.presentableFullNameAndVersion + strings[6])
                continue
            }

            Logger.info(strings[0] + item)
            runCatching {
                ApplicationRemoveBuildAction(item, {
                    onRemoveCallback(item)
                }, progress).start()
            }.onFailure {
                Logger.warn(strings[3] + item.installDir + it.message)
                exceptions += it
            }
        }

        if (exceptions.isNotEmpty()) {
            errorResult(exceptions)
        }
    }
}
