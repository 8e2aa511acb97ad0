package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import jewel.Input
import kotlin.jvm.internal.Lambda
import org.xnap.commons.i18n.I18n

internal class ProxySectionHostPortRow internal constructor(
  @JvmField
  val i18n: I18n,
  @JvmField
  val settingsState: State<SelfSettings>,
  @JvmField
  val settingsManager: SettingsManager,
) : Lambda<Unit>(3), Function3<RowScope, Composer?, Int, Unit> {

  @Composable
  override fun invoke(scope: RowScope, composer: Composer?, changed: Int) {
    val flag = controlFlowFlag()
    var dirty = changed
    if ((changed and 0xe) == 0) {
      dirty = dirty or if (composer!!.changed(scope)) 4 else 2
    }
    // Recompose unless the composer reports that nothing changed.
    if (((dirty and 0x5b) xor 0x12) != 0 || !composer!!.skipping) {
      Input(
        settingsState.value.proxy.host,
        with(scope) { Modifier.weight(0.75f) },
        0L,
        ProxyHostChangeHandler(settingsManager),
        null,
        false,
        false,
        i18n.tr(labelStrings[1]),
        null,
        false,
        null,
        null,
        composer,
        0,
        0,
        3956
      )
      Spacer(with(scope) { Modifier.weight(0.05f) }, composer, 0)
      Input(
        if (settingsState.value.proxy.port == 0) "" else settingsState.value.proxy.port.toString(),
        with(scope) { Modifier.weight(0.2f) },
        0L,
        ProxyPortChangeHandler(settingsManager),
        null,
        false,
        false,
        i18n.tr(labelStrings[2]),
        null,
        false,
        null,
        null,
        composer,
        0,
        0,
        3956
      )
      if (flag) {
        return
      }
    }
    composer!!.skipToGroupEnd()
  }

  companion object {
    private val labelStrings: Array<String?>

    // Splits the packed constant into length-prefixed chunks and decodes each one.
    init {
      val stringsList = arrayOfNulls<String>(3)
      var index = 0
      val tempBuilder = ""
      val limit = tempBuilder.length
      var chunkLength = 11
      var pos = -1
      while (true) {
        pos++
        val decoded = decodeSettingsXorCipher(81, stringToChars(tempBuilder.substring(pos, pos + chunkLength)))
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
