package compose.components

import androidx.compose.runtime.Composable
import compose.jewel.HotkeyTooltip
import compose.jewel.TextTooltip
import compose.navigation.projectAddToFavorites

/**
 * Tooltip showing the hint, with the add-to-favorites hotkey when the project is the current one.
 */
class ProjectHintTooltip(
    private val current: Boolean,
    private val hint: String,
) {
    companion object {
        private val decodedString = decode(87, flipSingleChar(""))

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        // XORs every character with the key and a repeating table of seven values.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 52
                    1 -> 58
                    2 -> 10
                    3 -> 31
                    4 -> 14
                    5 -> 60
                    else -> 114
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    @Composable
    operator fun invoke() {
        if (current) HotkeyTooltip(
            hint,
            arrayOf(projectAddToFavorites),
        ) else TextTooltip(hint)
    }
}
