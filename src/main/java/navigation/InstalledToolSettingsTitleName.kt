/*
 * Works as a function that finds the entry matching the settings screen's application id and
 * channel and returns its custom name, falling back to its name and version when that is null or
 * empty. A missing entry throws NoSuchElementException with a message decoded once by the
 * companion; a found one may bump Screen's shared counter.
 */
package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import jewel.flowGuard
import java.util.NoSuchElementException

internal class InstalledToolSettingsTitleName(private val containingCollection: List<ApplicationManagerModelLocalEntryModel>, private val settings: Screen.InstalledToolSettings) : () -> String {
    override fun invoke(): String {
        var counter = Screen.flowCounter()
        val localEntry = containingCollection.find { it.feedItem.applicationType == settings.idAndChannel.applicationId && it.channelId == settings.idAndChannel.channelId }
                ?: throw NoSuchElementException(message)

        val userName = localEntry.settings?.customName
        val name = if (userName.isNullOrEmpty()) localEntry.feedItem.nameAndVersion else userName
        // The counter read before the lookup is written back one higher only when flowGuard()
        // returns null.
        if (flowGuard() == null) {
            counter++
            Screen.setFlowCounter(counter)
        }
        return name
    }

    companion object {
        private val message: String = decodeString(127, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every seven positions: index 8 uses mask 53, so key 127 XORs that
                // char with 74.
                val mask = when (i % 7) {
                    0 -> 63
                    1 -> 53
                    2 -> 69
                    3 -> 48
                    4 -> 35
                    5 -> 97
                    else -> 11
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
