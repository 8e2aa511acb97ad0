/*
 * Default factory for LocalSnackbarManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 117) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.SnackbarManager

internal object LocalSnackbarManagerDefault : Function0<SnackbarManager> {

  private val errorMessage = decode(117, prepare(""))

  public override operator fun invoke(): SnackbarManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x28.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x28).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 33
        1 -> 80
        2 -> 42
        3 -> 15
        4 -> 6
        5 -> 53
        else -> 40
      }
      // Index 0 uses key 117 xor 33 = 84, and index 7 wraps back to mask 33.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
