package com.jetbrains.toolbox

private const val BUILDS_NUMBER_TO_SAVE = 5

@JvmField
val FLEET_APPLICATION_TYPE: String = unmask(30, maskedChars(""))

/** Single-character inputs get an extra mask on their only character. */
private fun maskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x7f).toChar()
  }
  return chars
}

/** Reverses the position-dependent XOR masking of [chars] for the given [key]. */
private fun unmask(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 107
      1 -> 14
      2 -> 83
      3 -> 5
      4 -> 32
      5 -> 26
      else -> 127
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
