/*
 * Renders five settings links with Compose: one homepage link followed by four tool links, each
 * paired with a click action built from the statistics manager. Only the middle argument of each
 * additional link goes through i18n.tr; the other arguments are raw entries of a 17-entry table,
 * except the last link's third argument, which is REPORT_ISSUE_URL. The companion decodes that
 * table once, when the class loads. It reads two data strings in turn, splitting each into
 * length-prefixed chunks that are XOR-decoded with that blob's own key.
 */
package compose.views.settings

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.HomepageLink
import compose.components.ToolLink

import org.xnap.commons.i18n.I18n

import unnamed.REPORT_ISSUE_URL

@Suppress("UNUSED")
class SettingsLinksContent(private val i18n: I18n, private val statisticsManager: StatisticsManager) {
    @Composable
    operator fun invoke() {
        // Both homepage arguments are raw table entries and are not passed through i18n.
        HomepageLink(strings[6], strings[3], HomepageClickAction(statisticsManager))

        val secondLink = ApplicationManagerModelAdditionalLink(strings[7], i18n.tr(strings[16]), strings[9])
        ToolLink(secondLink, false, SecondLinkClickAction(statisticsManager))

        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[14],
                i18n.tr(strings[13]),
                strings[4]
            ), false, ThirdLinkClickAction(statisticsManager)
        )

        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[2],
                i18n.tr(strings[11]),
                strings[10]
            ), false, FourthLinkClickAction(statisticsManager)
        )

        // The last link takes its third argument from REPORT_ISSUE_URL rather than from the table.
        ToolLink(
            ApplicationManagerModelAdditionalLink(
                strings[12],
                i18n.tr(strings[8]),
                REPORT_ISSUE_URL
            ), false, FifthLinkClickAction(statisticsManager)
        )

    }

    companion object {
        /**
         * Entries fill in chunk order across both blobs; invoke reads thirteen of them by fixed,
         * non-sequential index.
         */
        private val strings: Array<String>

        init {
            // Two blobs of length-prefixed chunks, each blob with its own key and first chunk length
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 14
            var offset = -1
            // key becomes decodeString's second argument: 127 for the first blob, whose first
            // chunk is 14 chars, and 87 for the second.
            var key = 127
            var secondBlob = false
            while (true) {
                offset++
                decoded[count++] = decodeString(key, decodeChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // A prefix char remains, so its code becomes the next chunk length and decoding
                // continues in the same blob.
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                // The loop exits after the second blob. Because count is never reset, the second
                // blob's strings follow the first blob's in the table.
                if (secondBlob) break
                data = ""
                length = data.length
                chunkLength = 32
                // Resetting offset to -1 makes the second blob's first chunk, fixed at 32 chars,
                // start at 0 with no prefix char.
                offset = -1
                key = 87
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-character chunk gets an extra XOR with 44 first.
            if (chars.size < 2) chars[0] = (chars[0].code xor 44).toChar()
            return chars
        }

        private fun decodeString(second: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val char = chars[index]
                // The cyclic mask is key xor first. For index 0, this gives 127 xor 50 = 77 in the
                // first blob and 87 xor 50 = 101 in the second.
                val first = when (index % 7) {
                    0 -> 50
                    1 -> 57
                    2 -> 29
                    3 -> 35
                    4 -> 110
                    5 -> 95
                    else -> 44
                }
                chars[index] = (char.code xor (second xor first)).toChar()
            }
            // Interning lets equal decoded strings share one pooled instance.
            val decodedString = String(chars).intern()
            return decodedString
        }
    }
}
