/*
 * Lays out the proxy host and port inputs side by side in one row, with weights 0.75, 0.05 and 0.2
 * for the host input, the spacer and the port input. Both inputs show values read from
 * settingsState, so they redraw when that State changes. Their edits go to change handlers that
 * write into the SettingsManager. Labels are translated through i18n from strings unpacked in the
 * companion init.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import jewel.Input
import org.xnap.commons.i18n.I18n

internal class ProxySectionHostPortRow internal constructor(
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
    // The handlers hold only the manager, so each text change is written to the settings at once.
    Input(
      text = settingsState.value.proxy.host,
      modifier = with(scope) { Modifier.weight(0.75f) },
      onTextChange = ProxyHostChangeHandler(settingsManager),
      label = i18n.tr(labelStrings[1]),
    )
    Spacer(with(scope) { Modifier.weight(0.05f) })
    // A port of 0 is shown as an empty field, so input that the port handler stored as 0 appears
    // blank rather than as "0"; 8080 is shown as "8080".
    Input(
      text = if (settingsState.value.proxy.port == 0) "" else settingsState.value.proxy.port.toString(),
      modifier = with(scope) { Modifier.weight(0.2f) },
      onTextChange = ProxyPortChangeHandler(settingsManager),
      label = i18n.tr(labelStrings[2]),
    )
    if (flag) {
      return
    }
  }

  companion object {
    private val labelStrings: Array<String?>

    // Splits the packed constant into length-prefixed chunks and decodes each one.
    init {
      val stringsList = arrayOfNulls<String>(3)
      var index = 0
      val tempBuilder = ""
      val limit = tempBuilder.length
      // The first chunk length is fixed; each later length is read from the character just after
      // the previous chunk.
      var chunkLength = 11
      // Starting at -1 makes the first pos++ land on 0, so the first chunk is substring(0, 11);
      // pos then becomes 11, and if that is below limit, the character at 11 gives the next length
      // and the next chunk starts at 12.
      var pos = -1
      while (true) {
        pos++
        val decoded = decodeSettingsXorCipher(81, stringToChars(tempBuilder.substring(pos, pos + chunkLength)))
        // The array has room for three entries, so the packed constant must hold at most three
        // chunks.
        stringsList[index++] = decoded
        pos += chunkLength
        if (pos >= limit) {
          break
        }
        chunkLength = tempBuilder[pos].code
      }
      labelStrings = stringsList
    }

    private fun stringToChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 34).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation applied to string constants.
    private fun decodeSettingsXorCipher(key: Int, chars: CharArray): String {
      val len = chars.size
      for (i in 0..<len) {
        val c = chars[i]
        val m = when (i % 7) {
          // Index 0 gives m = 127, so the mask there is 81 xor 127 = 46.
          0 -> 127
          1 -> 99
          2 -> 48
          3 -> 88
          4 -> 117
          5 -> 38
          else -> 34
        }
        chars[i] = (c.code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }
}
