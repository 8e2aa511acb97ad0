/*
 * A text field that records a key combination instead of typed text. Each key event becomes a
 * string of modifier tokens followed by one key, and the caller's value changes only on a real key
 * press. On Mac the shown text passes through beautifyShortcut. A link clears the value. The token
 * strings are built at load time by XOR-decoding length-prefixed blocks.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.LocalI18n

import compose.components.LinkButton
import compose.components.decorations.FadeInOut
import compose.components.decorations.defaultTween

import java.awt.event.KeyEvent
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

import jewel.Input

// String table of this file, stored encoded in two length-prefixed blocks.
private val strings: Array<String> = mutableListOf<String>().apply {
  // The blocks are appended in this order, so indices into strings count through the first block
  // and then the second.
  decodeBlock("", 8, 6, 0xb, ::fileMask, this)
  decodeBlock("", 3, 109, 0xb, ::fileMask, this)
}.toTypedArray()

// String table of the reset link, stored encoded in two length-prefixed blocks.
private val linkButtonStrings: Array<String> by lazy {
  mutableListOf<String>().apply {
    decodeBlock("", 17, 10, 0x25, ::linkButtonMask, this)
    decodeBlock("", 6, 65, 0x25, ::linkButtonMask, this)
  }.toTypedArray()
}

@Composable
fun HotkeyInput(
  value: String,
  onValueChange: (String) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  label: String? = null,
  isErrorValue: Boolean = false,
) {
  val i18n = LocalI18n.current
  // Keyed on value, so a new committed value from the caller resets what is shown; between key
  // presses it holds the live, uncommitted combination.
  val currentShortcut = remember(value) { mutableStateOf(value) }
  Field(
    modifier = Modifier.animateContentSize(defaultTween()),
    infoBalloon = {
      FadeInOut(value.isNotEmpty()) {
        DescriptionEntry {
          LinkButton(
            i18n.tr(linkButtonStrings[2]),
            remember(onValueChange) {
              {
                onValueChange("")
              }
            }
          )
        }
      }
    }
  ) {
    val processedValue = beautifyShortcut(currentShortcut.value)
    // The cursor is kept at the end of the text.
    val fieldValue = TextFieldValue(
      processedValue,
      TextRange(processedValue.length)
    )
    Input(
      value = fieldValue,
      modifier = modifier.onPreviewKeyEvent(
        remember(currentShortcut, onValueChange, value) {
          // The handler returns true for every AWT event, so the field never edits itself; events
          // without an AWT event are passed on.
          handler@{ keyEvent: ComposeKeyEvent ->
            val e = keyEvent.awtEventOrNull ?: return@handler false
            // This runs on releases too, so held modifiers show live before anything is committed.
            currentShortcut.value = convertToShortcut(e)
            if (e.id == KeyEvent.KEY_PRESSED) {
              // Pressing only a modifier updates the display without committing; Ctrl+A commits on
              // the press of A.
              if (e.isActionKey || e.keyChar != KeyEvent.CHAR_UNDEFINED) {
                onValueChange(currentShortcut.value)
              }
            }
            // When a release leaves no modifiers or key, for example releasing Shift alone, the
            // display falls back to the committed value.
            if (currentShortcut.value.isEmpty()) {
              currentShortcut.value = value
            }
            true
          }
        }
      ),
      onValueChange = {},
      enabled = enabled,
      readOnly = readOnly,
      label = label,
      isError = isErrorValue,
    )
  }
}

/**
 * Modifier tokens come in a platform-specific order, then the key, all joined with no separator.
 */
internal fun convertToShortcut(e: KeyEvent): String {
  val list = ArrayList<String>()
  if (OS.isMac) {
    if (e.isControlDown) list.add(strings[4])
    if (e.isAltDown) list.add(strings[15])
    if (e.isShiftDown) list.add(strings[20])
    if (e.isMetaDown) list.add(strings[21])
  } else {
    if (e.isControlDown) list.add(strings[4])
    if (e.isMetaDown) list.add(strings[21])
    if (e.isShiftDown) list.add(strings[20])
    if (e.isAltDown) list.add(strings[15])
    if (e.isAltGraphDown) list.add(strings[6])
  }

  if (e.keyChar != KeyEvent.CHAR_UNDEFINED) {
    // The keyCode is read instead of keyChar, so the letter does not depend on Shift or the
    // keyboard layout; letters are uppercased and Escape maps to its own token.
    val keyChar = e.keyCode.toChar()
    val char = if (keyChar.isLetter()) {
      keyChar.uppercaseChar()
    } else if (keyChar == KeyEvent.VK_ESCAPE.toChar()) {
      strings[5]
    } else {
      keyChar
    }
    list.add(char.toString())
  } else if (e.isActionKey) {
    // Keys with no character, such as function or arrow keys, use the AWT key text.
    list.add(KeyEvent.getKeyText(e.keyCode))
  }

  return list.joinToString("")
}

@Composable
private fun beautifyShortcut(s: String): String {
  if (s.isEmpty()) return s
  // Non-Mac text is shown unchanged; on Mac the replacements run in the listed order, so an
  // earlier one can change what a later one matches.
  if (!OS.isMac) return s
  return s
    .replace("", "")
    .replace(strings[16], "")
    .replace(strings[11], "")
    .replace(strings[19], "")
    .replace(strings[0], "")
    .replace(strings[7], "")
    .replace(strings[10], "")
    .replace(strings[18], "")
    .replace(strings[3], "")
    .replace(strings[8], "")
    .replace(strings[1], "")
    .replace(strings[14], "")
    .replace(strings[12], "")
}

// The first entry of a block has the given length; every following entry is preceded by a char holding its length.
private fun decodeBlock(
  blob: String,
  firstLength: Int,
  key: Int,
  singleCharKey: Int,
  mask: (Int) -> Int,
  into: MutableList<String>,
) {
  // For example, with firstLength 8, the first entry is chars 0 to 7, char 8 holds the next length
  // L, and that entry is chars 9 through 8+L.
  var length = firstLength
  var position = 0
  while (true) {
    into.add(decodeEntry(blob.substring(position, position + length), key, singleCharKey, mask))
    position += length
    if (position >= blob.length) return
    length = blob[position].code
    position++
  }
}

private fun decodeEntry(entry: String, key: Int, singleCharKey: Int, mask: (Int) -> Int): String {
  val chars = entry.toCharArray()
  if (chars.size < 2) {
    // Single-char entries get an extra XOR with singleCharKey before the common pass.
    chars[0] = (chars[0].code xor singleCharKey).toChar()
  }
  for (index in chars.indices) {
    // Each char is XORed with key xor mask(index); for index 8, fileMask gives 38, and with key
    // 109 the XOR value is 75.
    chars[index] = (chars[index].code xor (key xor mask(index))).toChar()
  }
  return String(chars).intern()
}

/**
 * The mask repeats every seven positions.
 */
private fun fileMask(index: Int): Int = when (index % 7) {
  0 -> 99
  1 -> 38
  2 -> 45
  3 -> 56
  4 -> 83
  5 -> 91
  else -> 11
}

private fun linkButtonMask(index: Int): Int = when (index % 7) {
  0 -> 113
  1 -> 75
  2 -> 17
  3 -> 43
  4 -> 54
  5 -> 90
  else -> 37
}
