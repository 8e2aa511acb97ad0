/*
 * Default factory for LocalEndUserAgreementManager: invoke only throws IllegalStateException
 * carrying errorMessage, which prepare then decode (seed 3) build once when the object
 * initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.EndUserAgreementManager

internal object LocalEndUserAgreementManagerDefault : Function0<EndUserAgreementManager> {

  private val errorMessage = decode(3, prepare(""))

  public override operator fun invoke(): EndUserAgreementManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x2c.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x2c).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 50
        1 -> 118
        2 -> 2
        3 -> 46
        4 -> 98
        5 -> 114
        else -> 44
      }
      // Index 0 uses key 3 xor 50 = 49, and index 7 wraps back to mask 50.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
