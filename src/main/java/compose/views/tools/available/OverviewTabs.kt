/*
 * Builds the two-tab switch: the tool overview first, then a scrollable versions grid. Tab titles
 * are translated through i18n from a string table that the companion object decodes once. The
 * selected index lives in the caller's MutableState. Tab changes go through
 * OverviewTabChangeHandler, which writes that state and logs the switch.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl

import org.xnap.commons.i18n.I18n

class OverviewTabs(
    private val i18n: I18n,
    private val tool: ApplicationManagerModelRemoteEntryModel,
    private val statisticsManager: StatisticsManager,
    private val selectedTab: MutableState<Int>
) {
    @Composable
    fun Content() {
        // The list order sets the indices, 0 for overview and 1 for versions, which
        // OverviewTabAction and the footer rule in Overview rely on.
        TabSwitch(listOf(
            TabSwitchItemTitleImpl(
                i18n.tr(strings[0]),
                content = {
                    val overviewContent = OverviewToolContent(tool)
                    overviewContent.Content()
                }
            ),
            TabSwitchItemTitleImpl(
                i18n.tr(strings[3]),
                scrollable = true,
                content = {
                    OverviewVersionsContent(tool, statisticsManager)
                }
            )
        ),
            selectedTab.value,
            OverviewTabChangeHandler(statisticsManager, selectedTab)
        )
    }

    /**
     * The companion object is initialised once, so the table is decoded a single time and shared
     * by every OverviewTabs instance.
     */
    companion object {
        // Encoded string table; each blob holds length-prefixed chunks
        private val strings: Array<String> = decodeStrings()

        /**
         * Chunks are appended in blob order, so a table index is a chunk's position across both
         * blobs in sequence.
         */
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(4)
            decodeBlob("", 8, 29, result)
            decodeBlob("", 19, 79, result)
            return result.toTypedArray()
        }

        /**
         * The first chunk length comes from firstLength; after each chunk, the next character's
         * code gives the next chunk's length, and the index++ at the top of the loop skips that
         * character. Decoding stops once the index reaches the blob's end.
         */
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out.add(decode(key, mask(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
            }
        }

        /**
         * Only a one-character chunk has its character XORed with 0xb; longer chunks pass through
         * unchanged.
         */
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XORed with a salt that repeats by position every 7
         * characters.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 58
                    1 -> 100
                    2 -> 91
                    3 -> 74
                    4 -> 8
                    5 -> 84
                    else -> 11
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning returns the shared canonical instance for equal strings.
            return String(chars).intern()
        }
    }
}
