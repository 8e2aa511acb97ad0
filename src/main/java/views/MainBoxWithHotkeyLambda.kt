/*
 * Shows the self-update link inside a box bound to the update hotkey, using labels decoded once
 * when the companion object loads. invoke hands BoxWithHotkey the hotkey, a translated label and
 * the click handler, then nests a MainLinkButtonLambda built from the same handler and update
 * info. In the companion, unpack cuts a packed string into chunks, toChars adjusts one-character
 * chunks, and decode turns each chunk into a label in slot order.
 */
package views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.tra

import compose.jewel.BoxWithHotkey
import compose.navigation.updateToolbox

import jewel.flowGuard
import org.xnap.commons.i18n.I18n

/**
 * Wraps the self-update link button in a box bound to the update hotkey.
 */
internal class MainBoxWithHotkeyLambda(private val i18n: I18n, private val onClick: () -> Unit, private val selfUpdates: UpdateInfo) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val tbTestRef = flowGuard()
        // The same onClick goes to the box and to the nested button, so the hotkey and a click run
        // one action.
        BoxWithHotkey(
            updateToolbox,
            i18n.tra(labels[2], labels[0] to labels[1]),
            onClick
        ) {
            MainLinkButtonLambda(i18n, selfUpdates, onClick).invoke()
        }
    }

    companion object {
        private val labels: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            unpack("", 7, 111, result, 0)
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // Splits the packed text into length-prefixed chunks and decodes each one into the target.
        private fun unpack(packed: String, firstChunk: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Each chunk is read at the current offset, and the character right after it gives the
            // next chunk's length. With firstChunk 7, the chunk covers indices 0 to 6, index 7
            // holds the next length, and the next chunk starts at 8. Returns the first slot left
            // unwritten.
            var count = start
            var chunk = firstChunk
            var offset = -1
            while (true) {
                offset++
                target[count++] = decode(key, toChars(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= packed.length) {
                    return count
                }
                chunk = packed[offset].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters and is combined with the key; with key
                // 111, index 9 takes mask 7 (9 % 7 = 2) and is XORed with 111 xor 7 = 104.
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 88
                    2 -> 7
                    3 -> 63
                    4 -> 52
                    5 -> 4
                    else -> 116
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the JVM's pooled instance for equal text.
            return String(chars).intern()
        }
    }
}
