package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry.ProjectJson
import org.tinylog.kotlin.Logger

/**
 * Starts the chosen tool with an argument built from the first VCS remote URL of a project entry.
 */
class CloneMenuAction(
    private val project: ProjectJson,
    private val applicationManager: ApplicationManager,
    private val item: ToolEntryForCloning,
) {
    companion object {
        // Two encoded segments of length-prefixed chunks, decoded with keys 12 and 15.
        private val decodedStrings: Array<String?> = arrayOfNulls<String>(4).also { strings ->
            val decodedCount = decodeSegment("", 24, 12, strings, 0)
            decodeSegment("", 44, 15, strings, decodedCount)
        }

        // Each chunk is followed by a character holding the length of the next chunk.
        private fun decodeSegment(
            encoded: String,
            firstLength: Int,
            key: Int,
            strings: Array<String?>,
            start: Int,
        ): Int {
            var count = start
            var offset = 0
            var chunkLength = firstLength
            while (true) {
                strings[count++] = decode(key, flipSingleChar(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) return count
                chunkLength = encoded[offset].code
                offset++
            }
        }

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        // XORs every character with the key and a repeating table of seven values.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 116
                    1 -> 25
                    2 -> 88
                    3 -> 123
                    4 -> 93
                    5 -> 106
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun launchClone() {
        val firstVcsInfo = project.vcsInfo.firstOrNull()
        if (firstVcsInfo == null) {
            Logger.error(decodedStrings[0] + project.name)
            return
        }
        val applicationId = item.applicationIdAndChannel.applicationId
        val channelId = item.applicationIdAndChannel.channelId
        val remoteUrl = firstVcsInfo.getRemoteUrl()
        val args = listOf(
            decodedStrings[2] +
                    remoteUrl +
                    decodedStrings[3]
        )
        applicationManager.startApplication(
            applicationId,
            channelId,
            args,
        )
    }
}
