/*
 * Renders a menu item with a hotkey whose label is entry 0 of a three-slot string table,
 * translated through i18n, and whose action is navigateToSettings. The companion fills the table
 * once from one blob of length-prefixed chunks. Each chunk is decoded with key 26.
 */
package views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import compose.navigation.navigateToSettings
import org.xnap.commons.i18n.I18n

internal class MenuItemsLambda2(private val i18n: I18n) {
    @Composable
    operator fun invoke(it: RowScope) {
        val xmlUtilIsXmlCall = isXmlCall()
        val text = i18n.tr(strings[0])
        it.MenuItemWithHotkey(text, navigateToSettings)
        // A null from isXmlCall returns here; other values lead to skipToGroupEnd.
        if (xmlUtilIsXmlCall == null) return
        currentComposer.skipToGroupEnd()
    }

    private companion object {
        // Decodes the obfuscated string table.
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = blob.length
            var chunk = 8
            // Starting at -1 lets pos++ reach index 0 first. Example: with chunk 8, pos moves to
            // 8, blob[8] gives the next length, and the next chunk starts at 9.
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(26, unmask(blob.substring(pos, pos + chunk)))
                pos += chunk
                // Reaching the blob's length ends the loop; count marks how many slots were
                // filled.
                if (pos >= length) break
                chunk = blob[pos].code
            }
            result
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk is changed, by XOR with 0x20.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every seven characters and is combined with key by XOR; intern shares
         * equal results.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 113
                    1 -> 22
                    2 -> 108
                    3 -> 40
                    4 -> 115
                    5 -> 124
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
