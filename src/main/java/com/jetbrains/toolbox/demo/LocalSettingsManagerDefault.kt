/*
 * Default factory for LocalSettingsManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 100) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.SettingsManager

internal object LocalSettingsManagerDefault : Function0<SettingsManager> {

  private val errorMessage = decode(100, prepare(""))

  public override operator fun invoke(): SettingsManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x56.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 81
        1 -> 83
        2 -> 40
        3 -> 21
        4 -> 15
        5 -> 119
        else -> 86
      }
      // Index 0 uses key 100 xor 81 = 53, and index 7 wraps back to mask 81.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
