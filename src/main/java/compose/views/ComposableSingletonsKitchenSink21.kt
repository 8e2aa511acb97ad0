/*
 * Shows a text input inside a row-scoped composable, with a preview line under it, and builds the
 * table of label strings both use. A remembered state holds the typed text: the input writes to it
 * on every change and the preview line reads it, so both recompose together. The label table is
 * filled once by splitting encoded blocks into chunks and XOR-decoding each one.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import jewel.Input
import jewel.unit

internal val ComposableSingletonsKitchenSink21: @Composable RowScope.() -> Unit = {
  val state = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Input(
      text = state.value,
      width = 400L,
      onTextChange = { state.value = it },
      placeholder = decodedStrings[0],
      errorText = decodedStrings[5],
    )
    Spacer(modifier = Modifier.height(0.75.unit))
    // Falls back to a fixed text while nothing has been typed yet
    SecondaryText(text = decodedStrings[1].plus(state.value.ifEmpty { decodedStrings[2] }))
  }
}

private val decodedStrings: Array<String> = decodeAll()

// Each encoded block holds length-prefixed chunks; the first chunk is 27 chars long.
private fun decodeAll(): Array<String> {
  val result = arrayOfNulls<String>(12)
  var index = 0
  for (encoded in arrayOf("", "")) {
    var offset = -1
    var length = 27
    while (true) {
      // The increment steps past the length char read at the end of the previous pass, and
      // starting from -1 makes the first chunk begin at offset 0.
      offset++
      result[index++] = decodeChunk(23, toChunkChars(encoded.substring(offset, offset + length)))
      offset += length
      if (offset >= encoded.length) {
        break
      }
      length = encoded[offset].code
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private fun toChunkChars(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    // Single-char chunks get an extra XOR with 0x50 before the shared decoding step.
    chars[0] = (chars[0].code xor 0x50).toChar()
  }
  return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 106
      1 -> 67 // 'C'
      2 -> 4
      3 -> 98 // 'b'
      4 -> 91 // '['
      5 -> 25
      else -> 80 // 'P'
    }
    // Each char is XORed with key xor a mask that repeats every 7 positions, so running the same
    // step twice gives back the input.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
