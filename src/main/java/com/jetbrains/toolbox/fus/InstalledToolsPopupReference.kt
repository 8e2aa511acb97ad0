/*
 * Provides a singleton zero-argument constructor reference to FusFieldDescriptions.UIPopupEvent.
 * Its name and signature are recovered at file initialization by splitting a packed string into
 * chunks and XOR-decoding each chunk with key 113 and a positional table.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Decodes the name and signature of the constructor reference; after the first chunk each chunk is prefixed by its length.
private val installedToolsPopupNames = run {
  val it = ""
  var symbols = 6
  // Two slots, one per decoded chunk; the packed string must hold exactly two chunks, because a
  // third would index past the array.
  val result = arrayOfNulls<String>(2)
  var count = 0
  var start = -1
  while (true) {
    start++
    result[count++] = new(113, it.substring(start, start + symbols)).intern()
    start += symbols
    if (start >= it.length) {
      break
    }
    symbols = it[start].code
  }
  result
}

private fun decodeChars(string: String): CharArray {
  val chars = string.toCharArray()
  // A one-character chunk gets an extra XOR with 9 here, on top of the mask that new applies.
  if (chars.size < 2) {
    chars[0] = chars[0].code.xor(9).toChar()
  }
  return chars
}

private fun new(key: Int, string: String): String {
  val chars = decodeChars(string)
  for (i in chars.indices) {
    val char = chars[i]
    chars[i] = char.code.xor(
      key.xor(
        when (i % 7) {
          0 -> 115
          1 -> 63
          2 -> 97
          3 -> 25
          4 -> 9
          5 -> 55
          else -> 9
        }
      )
    ).toChar()
  }
  return String(chars)
}

internal object InstalledToolsPopupReference : FunctionReferenceImpl(
  0,
  FusFieldDescriptions.UIPopupEvent::class.java,
  installedToolsPopupNames[0],
  installedToolsPopupNames[1],
  0
), Function0<FusFieldDescriptions.UIPopupEvent> {
  override fun invoke(): FusFieldDescriptions.UIPopupEvent = FusFieldDescriptions.UIPopupEvent()
}
