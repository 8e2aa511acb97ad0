/*
 * Default factory for LocalEnterpriseInviteManager: invoke only throws IllegalStateException
 * carrying errorMessage, which prepare then decode (seed 120) build once when the object
 * initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager

internal object LocalEnterpriseInviteManagerDefault : Function0<EnterpriseInvitationManager> {

  private val errorMessage = decode(120, prepare(""))

  public override operator fun invoke(): EnterpriseInvitationManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x2b.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x2b).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 32
        1 -> 27
        2 -> 51
        3 -> 55
        4 -> 40
        5 -> 103
        else -> 43
      }
      // Index 0 uses key 120 xor 32 = 88, and index 7 wraps back to mask 32.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
