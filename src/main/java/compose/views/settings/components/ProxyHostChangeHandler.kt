/*
 * Stores text typed into the proxy host field in the shared settings held by the SettingsManager.
 * Each call reads the current SelfSettings snapshot, builds a copy whose proxy carries the new
 * host, and swaps it in with compareAndSet. A write to any other setting made between the read and
 * the swap therefore forces a retry rather than being overwritten.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlin.jvm.internal.Lambda

internal class ProxyHostChangeHandler internal constructor(
  @JvmField
  val settingsManager: SettingsManager,
) : Lambda<Unit>(1), (String) -> Unit {

  /**
   * The text is stored unchanged, with no trimming or validation.
   */
  override fun invoke(text: String) {
    val settings = settingsManager.settings
    var current: SelfSettings
    // Retry until the new host is stored without a concurrent change in between.
    do {
      // The value is re-read on each pass; compareAndSet would keep failing against a stale
      // snapshot.
      current = settings.value
    } while (!settings.compareAndSet(current, current.copy(proxy = current.proxy.copy(host = text))))
  }

  companion object {
    private val hostParamName: String = decodeSettingsXorCipher(59, stringToChars(""))

    private fun stringToChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 117).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation applied to string constants.
    private fun decodeSettingsXorCipher(key: Int, chars: CharArray): String {
      val len = chars.size
      for (i in 0..<len) {
        val c = chars[i]
        // The mask is key xor m, with m cycling every seven positions; index 8 gives 8 % 7 = 1, so
        // m = 116 and the mask is 59 xor 116 = 79.
        val m = when (i % 7) {
          0 -> 18
          1 -> 116
          2 -> 123
          3 -> 117
          4 -> 95
          5 -> 13
          else -> 117
        }
        chars[i] = (c.code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }
}
