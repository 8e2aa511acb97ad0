/*
 * Shows a localized label by passing the first entry of a string table through `i18n.tr` and
 * rendering the result with `Label`. The companion builds the table once. It walks a packed string
 * made of length-prefixed segments and decodes each segment with a fixed key and an XOR mask that
 * cycles with the position.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import jewel.Label
import org.xnap.commons.i18n.I18n

class SignInToSpaceDialogLabel(
    private val i18n: I18n,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Only entry 0 of the table is read, and it goes through the translator before display.
        val textToDisplay = i18n.tr(strings[0])
        Label(textToDisplay)
    }

    companion object {
        // Unpacks the length-prefixed, encoded string table
        private val strings: Array<String?> = run {
            // The table holds three slots, and `count` fills them in order, one per decoded
            // segment.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first segment's length is taken from this char's code, while each later length
            // is read from the packed string itself.
            var segment = '\u0011'.code
            var offset = -1
            while (true) {
                // Stepping `offset` forward skips the length char, so each slice starts right
                // after its prefix.
                offset++
                result[count++] = decode(51, toChars(packed.substring(offset, offset + segment)))
                offset += segment
                if (offset >= length) {
                    break
                }
                segment = packed[offset].code
            }
            result
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        // XORs each char with the key and a position-dependent mask
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 71
                    2 -> 60
                    3 -> 119
                    4 -> 23
                    5 -> 38
                    else -> 29
                }
                // Each char is XORed with `key xor mask`, where `mask` cycles through seven values
                // by index, so running the same step again gives back the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // `intern` returns the pooled canonical instance of the decoded string.
            return String(chars).intern()
        }
    }
}
