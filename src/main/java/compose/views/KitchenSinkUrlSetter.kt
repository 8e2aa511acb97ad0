/*
 * Stores every string it is invoked with into clickedUrlState, so the state holds the last value
 * passed in and readers in composition see the update. parameterName is decoded once, when the
 * companion initializes, with the same two-step XOR as the other setters.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkUrlSetter(private val clickedUrlState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Each call overwrites the previous value; no history is kept.
        clickedUrlState.value = value
    }

    private companion object {
        private val parameterName = decodeXor(73, "".toXorChars())

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decodeXor(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 34
                    2 -> 73
                    3 -> 19
                    4 -> 24
                    5 -> 101
                    else -> 86
                }
                // For key 73, index 0 XORs with 73 xor 14 = 71 and index 6 with 73 xor 86 = 31.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
