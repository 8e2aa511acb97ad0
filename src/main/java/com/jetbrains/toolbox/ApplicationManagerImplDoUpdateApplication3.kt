/*
 * Wraps a suspend callback that reports one application change to an ApplicationHandler. It passes
 * the feed item, the local item read from the model entry, and the progress object given at
 * construction. The companion holds a string built once at class load. That string is produced by
 * running toMaskedCharArray first and then decodeString with key 43.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

class ApplicationManagerImplDoUpdateApplication3(
    private val item: LocalFeedItem,
    private val entry: ApplicationManagerModelLocalEntry,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    /**
     * entry.localItem is read when the callback runs, not when it is built, so the handler gets
     * whatever local item the entry holds at that moment.
     */
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationChanged(item, entry.localItem, progress)
    }

    companion object {
        private val illegalStateMessage: String = decodeString(43, toMaskedCharArray(""))

        // Single-character constants carry an extra mask on their only character
        private fun toMaskedCharArray(constantString: String): CharArray {
            val maskedChars = constantString.toCharArray()
            if (maskedChars.size < 2) {
                // The extra XOR with 0x7 applies only when the array has fewer than two
                // characters; longer arrays go to decodeString unchanged.
                maskedChars[0] = (maskedChars[0].toInt() xor 0x7).toChar()
            }
            return maskedChars
        }

        // Unmasks each character with the key and a position-dependent value
        private fun decodeString(key: Int, maskedChars: CharArray): String {
            for (i in maskedChars.indices) {
                // Each character is XORed with key xor a value chosen by i % 7; for key 43 (0x2B)
                // and i = 8, i % 7 is 1, so the mask is 0x2B xor 0x30 = 0x1B.
                maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                    0 -> 0x22
                    1 -> 0x30
                    2 -> 0x74
                    3 -> 0x4e
                    4 -> 0x70
                    5 -> 0x7a
                    else -> 0x7
                })).toChar()
            }
            // Interning returns the pooled instance, so equal decoded strings share one object.
            return String(maskedChars).intern()
        }
    }
}
