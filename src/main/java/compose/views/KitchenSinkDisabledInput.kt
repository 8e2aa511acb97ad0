/*
 * Shows a disabled text input inside a row, with its text, placeholder and default message read
 * from a string table that unpack fills once on load. Each segment goes through prepare and then
 * decode.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object KitchenSinkDisabledInput {

  // Strings are kept encoded in length-prefixed segments and decoded once on load.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(3).also { out ->
    unpack("", 14, 70, out, 0)
  } as Array<String>

  @Composable
  operator fun invoke(scope: RowScope) {
    jewel.Input(
      text = strings[1],
      defaultMessage = strings[0],
      placeholder = strings[0],
      onTextChange = KitchenSinkDisabledInputCallback,
      disabled = true,
    )
  }

  /**
   * Segment lengths work like this: the first is firstLength, and each later one is the code of
   * the char just before it. Returns the next free slot of out so another call can append.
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
    // Only a one-char segment gets this extra XOR before decode.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x19).toChar()
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 82
        1 -> 74
        2 -> 74
        3 -> 7
        4 -> 41
        5 -> 39
        else -> 25
      }
      // XORs each char with key and a mask that repeats every 7 positions. For example, i = 8 uses
      // the mask for 1.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
