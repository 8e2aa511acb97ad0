/*
 * Fills an animated-visibility block with a form Field holding the proxy configuration URL input.
 * It passes the i18n, the settings State and the SettingsManager through unchanged to
 * ProxySectionProxyInput, which reads the State and writes edits through the manager.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import org.xnap.commons.i18n.I18n

internal class ProxySectionVisibilityContent internal constructor(
  @JvmField
  val i18n: I18n,
  @JvmField
  val settingsState: State<SelfSettings>,
  @JvmField
  val settingsManager: SettingsManager,
) {

  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    Field {
      // The Field lambda's receiver is handed on as the RowScope that the input's invoke requires.
      ProxySectionProxyInput(i18n, settingsState, settingsManager)(this)
    }
  }

  companion object {
    private val visibilityScopeParamName: String = decodeSettingsXorCipher(24, stringToChars(""))

    private fun stringToChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 96).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation applied to string constants.
    private fun decodeSettingsXorCipher(key: Int, chars: CharArray): String {
      val len = chars.size
      for (i in 0..<len) {
        val c = chars[i]
        val m = when (i % 7) {
          // Index 0 gives m = 46, so the mask there is 24 xor 46 = 54.
          0 -> 46
          1 -> 19
          2 -> 10
          3 -> 111
          4 -> 53
          5 -> 44
          else -> 96
        }
        chars[i] = (c.code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }
}
