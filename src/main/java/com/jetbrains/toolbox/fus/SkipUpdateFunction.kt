/*
 * Defines a Function0 reference that constructs a new FusFieldDescriptions.ToolActionFromTo. The
 * reference's name and signature are two strings unpacked at initialisation. decodeNames slices
 * the packed text, starting with a six-character chunk and then chunks whose lengths are prefixed,
 * and passes each slice through prepare and decode with key 26.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

private val names: Array<String?> = decodeNames()

private object SkipUpdateFunction :
  FunctionReferenceImpl(0, FusFieldDescriptions.ToolActionFromTo::class.java, names[0], names[1], 0),
  Function0<FusFieldDescriptions.ToolActionFromTo> {
  override fun invoke(): FusFieldDescriptions.ToolActionFromTo =
    com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo()
}

// Splits the packed text into length-prefixed chunks and decodes each one.
private fun decodeNames(): Array<String?> {
  val result = arrayOfNulls<String>(2)
  var index = 0
  val packed = ""
  val length = packed.length
  // This six is the length of the first chunk only. Each later length is read from the character
  // after the previous chunk.
  var chunkLength = 6
  var position = -1
  while (true) {
    position++
    result[index++] = decode(26, prepare(packed.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= length) {
      break
    }
    chunkLength = packed[position].code
  }
  return result
}

private fun prepare(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x59).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 65
      1 -> 22
      2 -> 48
      3 -> 13
      4 -> 110
      5 -> 43
      else -> 89
    }
    // For example, index 5 uses mask 43, so the character is XORed with 26 xor 43 = 49.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
