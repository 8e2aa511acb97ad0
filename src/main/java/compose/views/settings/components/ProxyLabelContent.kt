/*
 * Shows one translated label for the proxy authentication section. The label's translation key is
 * the first entry of a string table that the companion builds once. It uses the same
 * length-prefixed chunk scheme as the auth fields, with key 73 and its own seven-step mask.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import org.xnap.commons.i18n.I18n

/**
 * Renderer for the proxy authentication label.
 */
internal class ProxyLabelContent(private val i18n: I18n) {

    companion object {
        private val strings = decodeStrings()

        // The packed text holds length-prefixed chunks, each XOR-masked.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(3)
            val packed = ""
            // The first chunk's length is fixed here, and each later length is read from the
            // character just before that chunk.
            var length = 17
            var index = -1
            while (true) {
                index++
                result.add(unmask(73, prepare(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
            }
            return result.toTypedArray()
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x28.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x28).toChar()
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 104
                    1 -> 57
                    2 -> 15
                    3 -> 110
                    4 -> 72
                    5 -> 10
                    else -> 40
                }
                // Each character is XORed with key 73 combined with the position's mask, so
                // position 0 uses 73 xor 104.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    @Composable
    /**
     * Renders the proxy authentication label.
     */
    operator fun invoke(scope: RowScope) {
        // Entry 0 of the table is passed to i18n as the translation key.
        Label(i18n.tr(strings[0]))
    }
}
