/*
 * Shows the self-update link button, whose translated label includes the new version from
 * selfUpdates. The four labels are decoded once, when the companion object loads, by two unpack
 * passes with different keys. Each pass splits a packed string into length-prefixed chunks and
 * XOR-decodes each chunk into the next slot.
 */
package views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.tra

import compose.components.LinkButton

import jewel.flowGuard
import org.xnap.commons.i18n.I18n

/**
 * Link button that offers the Toolbox self-update, labelled with the new version.
 */
internal class MainLinkButtonLambda(private val i18n: I18n, private val selfUpdates: UpdateInfo, private val onClick: () -> Unit) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val debugRef = flowGuard()
        // The fourth label is the first argument to tra; the second and third labels form one
        // pair, and the first label is paired with the update's version.
        LinkButton(
            i18n.tra(labels[3], labels[1] to labels[2], labels[0] to selfUpdates.version),
            onClick
        )
    }

    companion object {
        private val labels: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            val count = unpack("", 7, 67, result, 0)
            // Starts at the count returned by the first pass, so the second pass fills the slots
            // after it and neither pass overwrites the other.
            unpack("", 11, 22, result, count)
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // Splits the packed text into length-prefixed chunks and decodes each one into the target.
        private fun unpack(packed: String, firstChunk: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunk = firstChunk
            var offset = -1
            while (true) {
                // offset starts at -1, so the first increment lands on 0; after that, each
                // increment skips past the length character.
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
            // Only one-character chunks get this extra XOR with 0x41.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 67, index 4 takes mask 50, so its character is XORed with 67 xor 50 =
                // 113.
                val mask = when (index % 7) {
                    0 -> 127
                    1 -> 106
                    2 -> 125
                    3 -> 127
                    4 -> 50
                    5 -> 17
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
