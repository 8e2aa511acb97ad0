/*
 * Default factory for LocalApplicationManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 66) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationManager

internal object LocalApplicationManagerDefault : Function0<ApplicationManager> {

  private val errorMessage = decode(66, prepare(""))

  public override operator fun invoke(): ApplicationManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x30.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x30).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 42
        1 -> 36
        2 -> 55
        3 -> 66
        4 -> 30
        5 -> 19
        else -> 48
      }
      // Index 0 uses key 66 xor 42 = 104, and index 7 wraps back to mask 42.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
