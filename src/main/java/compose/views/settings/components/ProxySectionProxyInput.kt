/*
 * Renders a single input for the proxy configuration URL, showing the value from settingsState.
 * Edits go to ProxyUrlChangeHandler. Unlike the host and port handlers, that handler relies on the
 * flow update extension, which runs the read, copy and compareAndSet retry loop itself. The label
 * is the first of the strings unpacked in the companion init.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import jewel.Input
import kotlinx.coroutines.flow.update
import org.xnap.commons.i18n.I18n

internal class ProxySectionProxyInput internal constructor(
  @JvmField
  val i18n: I18n,
  @JvmField
  val settingsState: State<SelfSettings>,
  @JvmField
  val settingsManager: SettingsManager,
) {

  @Composable
  operator fun invoke(scope: RowScope) {
    val flag = controlFlowFlag()
    // No modifier is passed, so this input gets no weight within the RowScope.
    Input(
      text = settingsState.value.proxy.configurationUrl,
      onTextChange = ProxyUrlChangeHandler(settingsManager),
      label = i18n.tr(localizedStrings[0]),
    )
    if (flag) {
      return
    }
  }

  companion object {
    private val localizedStrings: Array<String?>

    // Splits the packed constant into length-prefixed chunks and decodes each one.
    init {
      val stringsList = arrayOfNulls<String>(2)
      var index = 0
      val tempBuilder = ""
      val limit = tempBuilder.length
      // The first chunk is substring(0, 17); pos then becomes 17, and the character there, if
      // below limit, gives the next chunk length.
      var chunkLength = 17
      var pos = -1
      while (true) {
        pos++
        val decoded = decodeSettingsXorCipher(67, stringToChars(tempBuilder.substring(pos, pos + chunkLength)))
        // Only two slots exist, so the packed constant must hold at most two chunks.
        stringsList[index++] = decoded
        pos += chunkLength
        if (pos >= limit) {
          break
        }
        chunkLength = tempBuilder[pos].code
      }
      localizedStrings = stringsList
    }

    private fun stringToChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 71).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation applied to string constants.
    private fun decodeSettingsXorCipher(key: Int, chars: CharArray): String {
      val len = chars.size
      for (i in 0..<len) {
        val c = chars[i]
        val m = when (i % 7) {
          // Index 0 gives m = 69, so the mask there is 67 xor 69 = 6.
          0 -> 69
          1 -> 125
          2 -> 9
          3 -> 88
          4 -> 63
          5 -> 27
          else -> 71
        }
        chars[i] = (c.code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }
}

internal class ProxyUrlChangeHandler(
  private val settingsManager: SettingsManager,
) : (String) -> Unit {
  override fun invoke(text: String) {
    // Because update may call the lambda more than once before its compareAndSet succeeds, the
    // lambda only builds a copy and has no side effects.
    settingsManager.settings.update { it.copy(proxy = it.proxy.copy(configurationUrl = text)) }
  }
}
