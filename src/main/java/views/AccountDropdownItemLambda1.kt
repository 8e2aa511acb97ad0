/*
 * Renders a row as a translated label, a quarter-unit gap and a 2-unit external-link icon. The
 * label and the icon description come from a four-slot string table that the companion builds
 * once. After emitting the row, invoke calls skipToGroupEnd on the current composer unless
 * isXmlCall returned null.
 */
package views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import jewel.icons.Icon
import jewel.icons.icon.ExternalLink
import jewel.unit
import org.xnap.commons.i18n.I18n

internal class AccountDropdownItemLambda1(private val i18n: I18n) {
    @Composable
    operator fun invoke(it: RowScope) {
        val xmlUtilIsXmlCall = isXmlCall()
        // Entry 3 is passed through i18n.tr, so the label follows the active locale; the icon
        // description, entry 2, is used as is.
        val text = i18n.tr(strings[3])
        Text(text = text)
        Spacer(modifier = Modifier.width(0.25.unit))
        Icon(
            imageVector = Icon.ExternalLink,
            contentDescription = strings[2],
            modifier = Modifier.size(2.unit)
        )
        // A null from isXmlCall returns here; any other value leads to skipToGroupEnd.
        if (xmlUtilIsXmlCall == null) return
        currentComposer.skipToGroupEnd()
    }

    private companion object {
        // Decodes the obfuscated string table from two encoded blobs.
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunk = 15
            var key = 86
            // pos starts at -1 so the first pos++ lands on index 0; later it steps over each
            // length character. Example: the first chunk reads 0 until 15, blob[15] gives the next
            // length, and the next pass starts at 16.
            var pos = -1
            var secondBlob = false
            while (true) {
                pos++
                result[count++] = decode(key, unmask(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = blob[pos].code
                    continue
                }
                // When the first blob runs out, the loop restarts once on a second blob with first
                // length 16 and key 16; secondBlob stops it at that blob's end.
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunk = 16
                key = 16
                pos = -1
                secondBlob = true
            }
            result
        }

        /**
         * Only a one-character chunk is changed, by XOR with 0x7a.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        /**
         * Masks repeat every seven characters, so index 7 reuses index 0's mask; intern returns
         * one shared String per distinct result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 108
                    1 -> 96
                    2 -> 93
                    3 -> 27
                    4 -> 91
                    5 -> 82
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
