/*
 * Writes each string it receives into a shared MutableState, so composables that read that state
 * recompose with the new name. The companion decodes parameterName once, when it is first
 * initialized. It pre-masks a one-character input in toXorChars and then applies a per-index XOR
 * in decodeXor.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkNameSetter(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        nameState.value = value
    }

    private companion object {
        private val parameterName = decodeXor(89, "".toXorChars())

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decodeXor(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 23
                    1 -> 36
                    2 -> 72
                    3 -> 73
                    4 -> 42
                    5 -> 126
                    else -> 34
                }
                // Key 89 with mask 23 gives 78 at index 0, and the masks cycle every 7 characters.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
