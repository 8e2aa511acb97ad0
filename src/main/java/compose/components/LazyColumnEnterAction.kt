/*
 * Runs the Enter action of the list item at the current keyboard index, holding the shared mutex
 * while it checks the index and calls that item's onEnter.
 */
package compose.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Triggers Enter for currently selected item on lazy lists for keyboard navigation.
 */
class LazyColumnEnterAction(
    private val mutex: Mutex,
    private val items: List<ListItem>,
    private val currentIndex: MutableState<Int>,
) {
    companion object {
        private val illegalStateMessage = decode(125, flipSingleChar(""))

        /**
         * Only a one-character input is changed, by XOR with 0x5e; longer input comes back
         * unchanged.
         */
        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        // XORs every character with the key and a repeating table of seven values.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 7 uses the same mask as index
                // 0.
                val mask = when (index % 7) {
                    0 -> 66
                    1 -> 72
                    2 -> 106
                    3 -> 9
                    4 -> 71
                    5 -> 93
                    else -> 94
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun enterSelected() {
        mutex.withLock {
            // The range 0..<size covers exactly the valid indices; a size of 3 allows 0, 1 and 2.
            val maxIndex = items.size
            // An index of -1, or any index when the list is empty, returns early from inside
            // withLock, so nothing runs and the lock is still released.
            if (currentIndex.value !in 0..<maxIndex) return
            items[currentIndex.value].onEnter()
        }
    }

}
