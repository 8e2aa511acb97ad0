/*
 * Builds the protocol scheme constant once, when the file class initializes, with a positional XOR
 * decode keyed by 109.
 */
@file:JvmName("JetBrainsProtocolHandlerKt")

package com.jetbrains.toolbox

@JvmField
val JETBRAINS_PROTOCOL_SCHEME = decodeString(109, toMaskedChars(""))

private fun toMaskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x36).toChar()
  }
  return chars
}

/**
 * The salt cycles every seven chars, so char i is XORed with key xor the salt for i modulo 7.
 */
private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 123
      1 -> 126
      2 -> 95
      3 -> 48
      4 -> 45
      5 -> 115
      else -> 54
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
