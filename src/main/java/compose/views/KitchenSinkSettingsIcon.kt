/*
 * Draws the settings icon with two sizes from getUnit and a content description built once when
 * the object loads. prepare adjusts a one-char input and decode XORs every char with key 33 and a
 * mask that repeats every 7 positions.
 */
package compose.views

import androidx.compose.runtime.Composable

import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.settings

object KitchenSinkSettingsIcon {

  // The content description is kept encoded and decoded once on load.
  private val contentDescription: String = decode(33, prepare(""))

  @Composable
  operator fun invoke() {
    jewel.Icon(
      Icon.settings, contentDescription,
      getUnit(2),
      getUnit(3),
    )
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-char input gets this extra XOR; longer ones are returned as they are.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x77).toChar()
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 69
        1 -> 28
        2 -> 2
        3 -> 108
        4 -> 22
        5 -> 94
        else -> 119
      }
      // For example, i = 9 uses the mask for 2, XORed with key 33.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
