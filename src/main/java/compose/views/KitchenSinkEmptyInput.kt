/*
 * Shows an editable text input in a row, with text, placeholder and default message taken from a
 * string table built once on load. unpack cuts the segments, prepare adjusts one-char ones, and
 * decode XORs each segment into its final string.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object KitchenSinkEmptyInput {

  // Strings are kept encoded in length-prefixed segments and decoded once on load.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(3).also { out ->
    unpack("", 11, 40, out, 0)
  } as Array<String>

  @Composable
  operator fun invoke(scope: RowScope) {
    jewel.Input(text = strings[2], onTextChange = KitchenSinkEmptyInputCallback, readOnly = false, placeholder = strings[1], defaultMessage = strings[1])
  }

  /**
   * Lengths chain: firstLength for the first segment, then the code of the char before each later
   * segment. Returns the index after the last slot written.
   */
  private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var index = -1
    var length = firstLength
    while (true) {
      index++
      out[count++] = decode(key, prepare(packed.substring(index, index + length)))
      index += length
      if (index >= packed.length) return count
      length = packed[index].code
    }
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // Longer segments pass through unchanged.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x7c).toChar()
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 94
        1 -> 104
        2 -> 29
        3 -> 85
        4 -> 8
        5 -> 48
        else -> 124
      }
      // The mask cycles by i % 7, so i = 10 takes the mask for 3, combined with key 40.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
