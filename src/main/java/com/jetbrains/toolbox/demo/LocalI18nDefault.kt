/*
 * Default factory for LocalI18n: invoke only throws IllegalStateException carrying errorMessage,
 * which prepare then decode (seed 13) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import org.xnap.commons.i18n.I18n

internal object LocalI18nDefault : Function0<I18n> {

  private val errorMessage = decode(13, prepare(""))

  public override operator fun invoke(): I18n {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x51.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x51).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 77
        1 -> 127
        2 -> 96
        3 -> 29
        4 -> 116
        5 -> 75
        else -> 81
      }
      // Index 0 uses key 13 xor 77 = 64, and index 7 wraps back to mask 77.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
