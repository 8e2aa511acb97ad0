/*
 * Forwards a downgrade result to an ApplicationHandler as a suspend callback. It passes the
 * install result, the item actually present and the progress object, in that order.
 * ApplicationManagerImplDoUpdateApplication3 reads its local item from a model entry, but this
 * class receives both feed items directly. A companion string is built once at class load by
 * XOR-unmasking with key 19.
 */
package com.jetbrains.toolbox

class ApplicationManagerImplDowngradeApplication21(
    private val installResult: LocalFeedItem,
    private val actualItem: LocalFeedItem,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        // installResult fills the handler's first item argument and actualItem the second, so
        // swapping the constructor arguments swaps what the handler sees.
        handler.onApplicationChanged(installResult, actualItem, progress)
    }

    companion object {
        private val illegalStateMessage: String = decodeString(19, toMaskedCharArray(""))

        // Single-character constants carry an extra mask on their only character
        private fun toMaskedCharArray(constantString: String): CharArray {
            val maskedChars = constantString.toCharArray()
            if (maskedChars.size < 2) {
                // The extra XOR with 0x2e happens only for arrays shorter than two characters.
                maskedChars[0] = (maskedChars[0].toInt() xor 0x2e).toChar()
            }
            return maskedChars
        }

        // Unmasks each character with the key and a position-dependent value
        private fun decodeString(key: Int, maskedChars: CharArray): String {
            for (i in maskedChars.indices) {
                // For key 19 (0x13) and i = 6, the else branch applies, giving a mask of 0x13 xor
                // 0x2e = 0x3D.
                maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                    0 -> 0x74
                    1 -> 0x47
                    2 -> 0x9
                    3 -> 0x6
                    4 -> 0x33
                    5 -> 0x6d
                    else -> 0x2e
                })).toChar()
            }
            return String(maskedChars).intern()
        }
    }
}
