/*
 * Default factory for LocalThemeManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 7) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ThemeManager

internal object LocalThemeManagerDefault : Function0<ThemeManager> {

  private val errorMessage = decode(7, prepare(""))

  public override operator fun invoke(): ThemeManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x6e.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6e).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 85
        1 -> 10
        2 -> 70
        3 -> 110
        4 -> 119
        5 -> 44
        else -> 110
      }
      // Index 0 uses key 7 xor 85 = 82, and index 7 wraps back to mask 85.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
