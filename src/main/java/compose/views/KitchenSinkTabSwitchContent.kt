/*
 * Renders a row of five tab switch items whose titles come from a string table built once when the
 * object is initialized. unpack slices packed text into chunks, and decode reverses a
 * per-character XOR mask on each chunk. The selected tab index lives in remembered Compose state
 * that the tab callback updates.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl

import jewel.unit

object KitchenSinkTabSwitchContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        scope
            .apply {
                // remember keeps the index across recompositions, and writing it in onSelect
                // triggers a recomposition with the new selection.
                var selectedIndex by remember { mutableStateOf(0) }
                TabSwitch(
                    listOf(
                        TabSwitchItemTitleImpl(strings[3], closable = false) {},
                        TabSwitchItemTitleImpl(strings[6], icon = "", closable = false) {},
                        TabSwitchItemTitleImpl(strings[2], closable = false, enabled = false) {},
                        TabSwitchItemTitleImpl(strings[4], closable = false) {},
                        TabSwitchItemTitleImpl(strings[5], icon = "", closable = false, enabled = false) {}
                    ),
                    selectedIndex = selectedIndex,
                    onSelect = { index, _ -> selectedIndex = index },
                    spacing = 0.unit
                )
            }
    }

    private val strings: Array<String> = unpackStrings()

    // The strings are stored as two packed blobs of length-prefixed chunks, each blob with its own key.
    private fun unpackStrings(): Array<String> {
        // Eight slots are allocated, and the titles read slots 2 through 6.
        val result = arrayOfNulls<String>(8)
        val count = unpack("", 33, 119, result, 0)
        // The count returned by the first call is the start index here, so the second blob's
        // strings follow the first's.
        unpack("", 5, 16, result, count)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var offset = 0
        var chunkLength = firstLength
        while (true) {
            // The chunk's characters are masked in place and then stored at the next free slot.
            out[count++] = decode(key, stringToChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // The method returns the next free slot index once the offset reaches the end.
            if (offset >= packed.length) {
                return count
            }
            // The character after a chunk holds the length of the next one.
            chunkLength = packed[offset].code
            offset++
        }
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every seven characters: for key 16 at index 8, 8 % 7 = 1, so each
            // character is XORed with 16 xor 3 = 19.
            chars[index] = (chars[index].code xor (key xor when (index % 7) {
                0 -> 21
                1 -> 3
                2 -> 93
                3 -> 4
                4 -> 125
                5 -> 86
                else -> 25
            })).toChar()
        }
        return String(chars).intern()
    }

    private fun stringToChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk gets an extra XOR with 0x19 before decode applies its mask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x19).toChar()
        }
        return chars
    }

}
