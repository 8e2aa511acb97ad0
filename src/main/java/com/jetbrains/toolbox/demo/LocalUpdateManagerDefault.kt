/*
 * Default factory for LocalUpdateManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 115) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.UpdateManager

internal object LocalUpdateManagerDefault : Function0<UpdateManager> {

  private val errorMessage = decode(115, prepare(""))

  public override operator fun invoke(): UpdateManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x4f.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x4f).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 7
        1 -> 122
        2 -> 16
        3 -> 55
        4 -> 124
        5 -> 101
        else -> 79
      }
      // Index 0 uses key 115 xor 7 = 116, and index 7 wraps back to mask 7.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
