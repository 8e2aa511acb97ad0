/*
 * Stores text typed into the proxy port field in the shared settings, parsing it to an Int first.
 * It uses the same read, copy and compareAndSet loop as the host handler, so the port replaces
 * only its own field. Other proxy fields are carried over from the snapshot that wins the swap.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlin.jvm.internal.Lambda

internal class ProxyPortChangeHandler internal constructor(
  @JvmField
  val settingsManager: SettingsManager,
) : Lambda<Unit>(1), (String) -> Unit {

  /**
   * For example, "8080" stores 8080, while "80a" or "99999999999" (beyond Int range) makes
   * toIntOrNull return null, which stores 0; "-1" parses and is stored as -1.
   */
  override fun invoke(text: String) {
    val settings = settingsManager.settings
    var current: SelfSettings
    // Retry until the new port is stored without a concurrent change in between; non-numeric input becomes 0.
    do {
      current = settings.value
    } while (!settings.compareAndSet(
        current,
        current.copy(proxy = current.proxy.copy(port = text.toIntOrNull() ?: 0))
      )
    )
  }

  companion object {
    private val portParamName: String = decodeSettingsXorCipher(113, stringToChars(""))

    private fun stringToChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 12).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation applied to string constants.
    private fun decodeSettingsXorCipher(key: Int, chars: CharArray): String {
      val len = chars.size
      for (i in 0..<len) {
        val c = chars[i]
        // Index 0 gives m = 7, so the first character is XORed with 113 xor 7 = 118.
        val m = when (i % 7) {
          0 -> 7
          1 -> 58
          2 -> 47
          3 -> 75
          4 -> 90
          5 -> 24
          else -> 12
        }
        chars[i] = (c.code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }
}
