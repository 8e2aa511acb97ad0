/*
 * Default factory for LocalOsIntegration: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 39) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.OSIntegrationManager

internal object LocalOsIntegrationDefault : Function0<OSIntegrationManager> {

  private val errorMessage = decode(39, prepare(""))

  public override operator fun invoke(): OSIntegrationManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x15.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x15).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 71
        1 -> 36
        2 -> 23
        3 -> 84
        4 -> 9
        5 -> 11
        else -> 21
      }
      // Index 0 uses key 39 xor 71 = 96, and index 7 wraps back to mask 71.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
