/*
 * Supplies a callback that updates a ChannelSettings object. It writes in the converted local
 * applications filter. It also sets the automatic-install flag from the manager's tools setting.
 * The flag is read from settingsManager.settings.value on each call, so it reflects the settings
 * as they stand at that moment. A companion string is unmasked at class load with key 19 and a
 * seven-entry position table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

class ApplicationManagerImplDoUpdateLocalApplication2(
    private val filter: LocalApplicationsFilter,
    private val manager: ApplicationManagerImpl
) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // The conversion runs on every invocation and replaces whatever filter the settings held
        // before.
        settings.filter = filter.toFilterInSettings()
        settings.installAutomatically = manager.settingsManager.settings.value.tools.updateAllAutomatically
    }

    companion object {
        private val parameterName: String = decodeString(19, toMaskedCharArray(""))

        // Single-character constants carry an extra mask on their only character
        private fun toMaskedCharArray(constantString: String): CharArray {
            val maskedChars = constantString.toCharArray()
            if (maskedChars.size < 2) {
                // Only an array with fewer than two characters gets this extra XOR with 0x73
                // before decodeString runs.
                maskedChars[0] = (maskedChars[0].toInt() xor 0x73).toChar()
            }
            return maskedChars
        }

        // Unmasks each character with the key and a position-dependent value
        private fun decodeString(key: Int, maskedChars: CharArray): String {
            for (i in maskedChars.indices) {
                // The mask is key xor a table value picked by i % 7; for key 19 (0x13) and i = 3
                // it is 0x13 xor 0x5d = 0x4E.
                maskedChars[i] = (maskedChars[i].toInt() xor (key xor when (i % 7) {
                    0 -> 0x29
                    1 -> 0x2e
                    2 -> 0x27
                    3 -> 0x5d
                    4 -> 0x30
                    5 -> 0x38
                    else -> 0x73
                })).toChar()
            }
            // The decoded characters become an interned string.
            return String(maskedChars).intern()
        }
    }
}
