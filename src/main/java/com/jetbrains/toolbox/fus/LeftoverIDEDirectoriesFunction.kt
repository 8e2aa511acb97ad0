/*
 * Exposes a Function0 reference whose invoke returns a new
 * FusFieldDescriptions.UILeftoverDirectories. Two strings, unpacked into names when the file
 * initialises, supply the reference's name and signature. decodeNames reads length-prefixed chunks
 * starting with a six-character one, and prepare and decode turn each chunk into a string.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

private val names: Array<String?> = decodeNames()

private object LeftoverIDEDirectoriesFunction :
  FunctionReferenceImpl(0, FusFieldDescriptions.UILeftoverDirectories::class.java, names[0], names[1], 0),
  Function0<FusFieldDescriptions.UILeftoverDirectories> {
  override fun invoke(): FusFieldDescriptions.UILeftoverDirectories =
    com.jetbrains.toolbox.fus.FusFieldDescriptions.UILeftoverDirectories()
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
    result[index++] = decode(81, prepare(packed.substring(position, position + chunkLength)))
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
    chars[0] = (chars[0].code xor 0x6a).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 43
      1 -> 53
      2 -> 31
      3 -> 74
      4 -> 118
      5 -> 46
      else -> 106
    }
    // For example, index 2 uses mask 31, so with key 81 the character is XORed with 81 xor 31 =
    // 78.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
