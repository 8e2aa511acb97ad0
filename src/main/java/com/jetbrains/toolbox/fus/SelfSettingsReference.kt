/*
 * Provides a singleton zero-argument constructor reference to FusFieldDescriptions.UISettings. Its
 * name and signature are two strings decoded once from a packed string with key 117.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Decodes the name and signature of the constructor reference; after the first chunk each chunk is prefixed by its length.
private val selfSettingsNames = run {
  val it = ""
  var symbols = 9
  val result = arrayOfNulls<String>(2)
  var count = 0
  // Starting at -1 lets the loop's first increment land on index 0, and each later increment steps
  // over a length character.
  var start = -1
  while (true) {
    start++
    result[count++] = new(117, it.substring(start, start + symbols)).intern()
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
  // Only a single-character chunk takes this extra XOR with 122; longer chunks go straight to the
  // positional mask in new.
  if (chars.size < 2) {
    chars[0] = chars[0].code.xor(122).toChar()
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
          0 -> 101
          1 -> 82
          2 -> 31
          3 -> 42
          4 -> 121
          5 -> 82
          else -> 122
        }
      )
    ).toChar()
  }
  return String(chars)
}

/**
 * The name and signature slots take the decoded chunks in reverse order.
 */
internal object SelfSettingsReference : FunctionReferenceImpl(
  0,
  FusFieldDescriptions.UISettings::class.java,
  selfSettingsNames[1],
  selfSettingsNames[0],
  0
), Function0<FusFieldDescriptions.UISettings> {
  override fun invoke(): FusFieldDescriptions.UISettings = FusFieldDescriptions.UISettings()
}
