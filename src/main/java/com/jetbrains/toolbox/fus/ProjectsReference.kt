/*
 * Provides a singleton zero-argument constructor reference to FusFieldDescriptions.UITabAction.
 * The second decoded chunk is used as its name and the first as its signature.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Decodes the name and signature of the constructor reference; after the first chunk each chunk is prefixed by its length.
private val projectsNames = run {
  val it = ""
  var symbols = 9
  val result = arrayOfNulls<String>(2)
  var count = 0
  var start = -1
  while (true) {
    start++
    result[count++] = new(18, it.substring(start, start + symbols)).intern()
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
    chars[0] = chars[0].code.xor(50).toChar()
  }
  return chars
}

/**
 * XOR with the same mask undoes itself, so this one routine both encodes and decodes. Each
 * character i is XORed with 18 XOR the table entry for i % 7.
 */
private fun new(key: Int, string: String): String {
  val chars = decodeChars(string)
  for (i in chars.indices) {
    val char = chars[i]
    chars[i] = char.code.xor(
      key.xor(
        when (i % 7) {
          0 -> 37
          1 -> 21
          2 -> 30
          3 -> 122
          4 -> 96
          5 -> 110
          else -> 50
        }
      )
    ).toChar()
  }
  return String(chars)
}

internal object ProjectsReference : FunctionReferenceImpl(
  0,
  FusFieldDescriptions.UITabAction::class.java,
  projectsNames[1],
  projectsNames[0],
  0
), Function0<FusFieldDescriptions.UITabAction> {
  override fun invoke(): FusFieldDescriptions.UITabAction = FusFieldDescriptions.UITabAction()
}
