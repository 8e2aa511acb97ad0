package compose.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shows item content in a keyboard-navigable list without marking it as selected.
 */
class KeyboardNavItemContent(private val item: ListItem) {

    companion object {
        private val decodedString = decode(20, flipSingleChar(""))

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        // XORs every character with the key and a repeating table of seven values.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 115
                    2 -> 4
                    3 -> 91
                    4 -> 126
                    5 -> 49
                    else -> 43
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        item.content(/* isSelectedViaKeyboard = */false)
    }
}
