/*
 * Shows a text input in a row that keeps what the user types in remembered state. onTextChange
 * writes each change back, so the field shows the new value on the next recomposition. Its labels
 * come from two unpack calls that fill one shared table in order.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

object KitchenSinkInputWithState {

  // Strings are kept encoded in length-prefixed segments and decoded once on load.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(5).also { out ->
    val next = unpack("", 13, 81, out, 0)
    // Starts at next, the slot after the first call's last string, so the second group lands after
    // the first without overwriting it.
    unpack("", 11, 84, out, next)
  } as Array<String>

  @Composable
  operator fun invoke(scope: RowScope) {
      // remember keeps the typed word across recompositions, and without it every recomposition
      // would reset the field to empty.
      val word = remember { mutableStateOf("") }
      // active is true only while nothing has been typed. For example, typing "a" makes it false.
      jewel.Input(
        text = word.value,
        onTextChange = {word.value = it},
        placeholder = strings[4],
        defaultMessage = strings[0],
        active = word.value.isEmpty()
      )
  }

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
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x2f).toChar()
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 24
        1 -> 60
        2 -> 17
        3 -> 66
        4 -> 33
        5 -> 74
        else -> 47
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
