/*
 * Renders the primary update button for an installed tool, with half a unit of end padding. Clicks
 * go straight to the supplied updateApplication callback. Its label is a translation key from a
 * companion string table that is decoded once. The decoding uses the same segment scheme as the
 * install button, but with its own key, masks and single-character xor.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.Button
import jewel.getUnit
import org.xnap.commons.i18n.I18n

internal class InstalledToolUpdateButton(
  private val i18n: I18n,
  private val updateApplication: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Button(
      i18n.tr(labelKeys[0]), updateApplication, modifier = Modifier.padding(end = getUnit(0.5)), primary = true,
    )
  }

  companion object {
    // Decoded string table; entry 0 is the button label's translation key.
    private val labelKeys: Array<String> = decodeTable("", 6, 2)

    /**
     * Segment lengths after the first are read from the character just before each segment. The
     * loop stops once the index reaches the end of packed.
     */
    private fun decodeTable(packed: String, firstLength: Int, key: Int): Array<String> {
      val table = Array(2) { "" }
      var count = 0
      var segmentLength = firstLength
      var index = -1
      while (true) {
        index++
        table[count++] = unscramble(key, prepare(packed.substring(index, index + segmentLength)))
        index += segmentLength
        if (index >= packed.length) {
          break
        }
        segmentLength = packed[index].code
      }
      return table
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x62).toChar()
      }
      return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 56
          1 -> 57
          2 -> 4
          3 -> 94
          4 -> 65
          5 -> 44
          else -> 98
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
