/*
 * Provides a singleton zero-argument constructor reference to
 * FusFieldDescriptions.ToolActionFromTo. Its name and signature come from the first and second
 * chunks of a packed string decoded with key 44.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Decodes the name and signature of the constructor reference; after the first chunk each chunk is prefixed by its length.
private val skipUpdateNames = run {
  val it = ""
  var symbols = 6
  val result = arrayOfNulls<String>(2)
  var count = 0
  var start = -1
  while (true) {
    start++
    result[count++] = new(44, it.substring(start, start + symbols)).intern()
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
  if (chars.size < 2) {
    chars[0] = chars[0].code.xor(7).toChar()
  }
  return chars
}

private fun new(key: Int, string: String): String {
  val chars = decodeChars(string)
  for (i in chars.indices) {
    val char = chars[i]
    // For index 10 the mask is 44 XOR the entry for 10 % 7 = 3, that is 44 XOR 125, which is 81.
    chars[i] = char.code.xor(
      key.xor(
        when (i % 7) {
          0 -> 38
          1 -> 20
          2 -> 57
          3 -> 125
          4 -> 114
          5 -> 42
          else -> 7
        }
      )
    ).toChar()
  }
  return String(chars)
}

internal object SkipUpdateReference : FunctionReferenceImpl(
  0,
  FusFieldDescriptions.ToolActionFromTo::class.java,
  skipUpdateNames[0],
  skipUpdateNames[1],
  0
), Function0<FusFieldDescriptions.ToolActionFromTo> {
  override fun invoke(): FusFieldDescriptions.ToolActionFromTo = FusFieldDescriptions.ToolActionFromTo()
}
