/*
 * Shows a loader whose caption is a translated label, as content for an animated-visibility block.
 * The labels are decoded once, when the companion object loads, by a single unpack pass. That pass
 * splits a packed string into length-prefixed chunks and XOR-decodes each chunk into the next
 * slot.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import compose.components.Loader

import org.xnap.commons.i18n.I18n

/**
 * Animated content that shows a loader with a translated caption.
 */
internal class MainLoaderLambda(private val i18n: I18n) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Of the three decoded labels, only the second is used here, as the text key given to tr.
        Loader(i18n.tr(labels[1]))
    }

    companion object {
        private val labels: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            unpack("", 15, 48, result, 0)
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // Splits the packed text into length-prefixed chunks and decodes each one into the target.
        private fun unpack(packed: String, firstChunk: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Each chunk's length comes from the character just after the previous chunk; the
            // first chunk uses firstChunk, here 15.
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
            // Only one-character chunks get this extra XOR with 0x65 before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters; with key 48, index 3 takes mask 3 and is
                // XORed with 48 xor 3 = 51.
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 11
                    2 -> 40
                    3 -> 3
                    4 -> 103
                    5 -> 74
                    else -> 101
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the JVM's pooled instance for equal text.
            return String(chars).intern()
        }
    }
}
