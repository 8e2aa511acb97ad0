/*
 * Default factory for LocalEnterpriseConfigManager: invoke only throws IllegalStateException
 * carrying errorMessage, which prepare then decode (seed 64) build once when the object
 * initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager

internal object LocalEnterpriseConfigManagerDefault : Function0<EnterpriseConfigManager> {

  private val errorMessage = decode(64, prepare(""))

  public override operator fun invoke(): EnterpriseConfigManager {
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
        0 -> 29
        1 -> 99
        2 -> 103
        3 -> 46
        4 -> 92
        5 -> 73
        else -> 40
      }
      // Index 0 uses key 64 xor 29 = 93, and index 7 wraps back to mask 29.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
