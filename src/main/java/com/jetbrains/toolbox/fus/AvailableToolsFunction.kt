/*
 * Supplies a zero-argument function reference whose invoke builds a new
 * FusFieldDescriptions.UIToolAction. Its reflective name and signature are two strings unpacked
 * once, when the file's top-level values are initialised: decodeNames slices the packed text,
 * prepare adjusts each slice, and decode XORs it into its final form.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

private val names: Array<String?> = decodeNames()

private object AvailableToolsFunction :
  FunctionReferenceImpl(0, FusFieldDescriptions.UIToolAction::class.java, names[0], names[1], 0),
  Function0<FusFieldDescriptions.UIToolAction> {
  override fun invoke(): FusFieldDescriptions.UIToolAction =
    com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction()
}

// Splits the packed text into length-prefixed chunks and decodes each one.
private fun decodeNames(): Array<String?> {
  val result = arrayOfNulls<String>(2)
  var index = 0
  val packed = ""
  val length = packed.length
  var chunkLength = 6
  var position = -1
  while (true) {
    position++
    result[index++] = decode(45, prepare(packed.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= length) {
      break
    }
    // After a chunk, the character at position holds the next chunk's length, and the increment at
    // the top of the loop steps past it.
    chunkLength = packed[position].code
  }
  return result
}

private fun prepare(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x25).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 115
      1 -> 76
      2 -> 87
      3 -> 30
      4 -> 121
      5 -> 125
      else -> 37
    }
    // Each character is XORed with key xor mask. For example, index 8 gives 8 % 7 = 1 and mask 76,
    // so the character is XORed with 45 xor 76 = 97; applying the same XOR again restores the
    // input.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
