/*
 * Default factory for LocalApplicationWindow: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 71) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import compose.ApplicationWindow

internal object LocalApplicationWindowDefault : Function0<ApplicationWindow> {

  private val errorMessage = decode(71, prepare(""))

  public override operator fun invoke(): ApplicationWindow {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x53.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x53).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 82
        1 -> 122
        2 -> 36
        3 -> 98
        4 -> 92
        5 -> 97
        else -> 83
      }
      // Index 0 uses key 71 xor 82 = 21, and index 7 wraps back to mask 82.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
