/*
 * Default factory for LocalAccountManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 65) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.accounts.AccountManager

internal object LocalAccountManagerDefault : Function0<AccountManager> {

  private val errorMessage = decode(65, prepare(""))

  public override operator fun invoke(): AccountManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x2d.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x2d).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 21
        1 -> 52
        2 -> 88
        3 -> 26
        4 -> 49
        5 -> 12
        else -> 45
      }
      // Index 0 uses key 65 xor 21 = 84, and index 7 wraps back to mask 21.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
