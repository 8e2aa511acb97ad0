package compose.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows item content in a keyboard-navigable list, marked as selected when its index is the current one.
 */
class KeyboardNavSelectedContent(
    private val item: ListItem,
    private val index: Int,
    private val currentIndex: MutableState<Int>,
) {
    companion object {
        private val decodedString = decode(96, flipSingleChar(""))

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        // XORs every character with the key and a repeating table of seven values.
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 33
                    1 -> 110
                    2 -> 47
                    3 -> 43
                    4 -> 101
                    5 -> 94
                    else -> 63
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        item.content(index == currentIndex.value)
    }
}
