/*
 * Acts as a (String) -> Unit callback that stores every value passed to it in the seed
 * MutableState, so callers can hand it to components that expect a plain function. Its companion
 * object computes parameterName once, on initialization, by running the text through toXorChars
 * and then decodeXor.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkSeedSetter(private val seedState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        seedState.value = value
    }

    private companion object {
        private val parameterName = decodeXor(119, "".toXorChars())

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                // Only a one-character input gets this extra XOR with 0x12.
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decodeXor(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 105
                    1 -> 89
                    2 -> 41
                    3 -> 126
                    4 -> 16
                    5 -> 115
                    else -> 18
                }
                // Index 0 flips bits with 119 xor 105 = 30.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
