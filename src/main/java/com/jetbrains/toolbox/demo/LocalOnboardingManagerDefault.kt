/*
 * Default factory for LocalOnboardingManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 24) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.OnboardingManager

internal object LocalOnboardingManagerDefault : Function0<OnboardingManager> {

  private val errorMessage = decode(24, prepare(""))

  public override operator fun invoke(): OnboardingManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x5e.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5e).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 105
        1 -> 1
        2 -> 96
        3 -> 63
        4 -> 119
        5 -> 44
        else -> 94
      }
      // Index 0 uses key 24 xor 105 = 113, and index 7 wraps back to mask 105.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
