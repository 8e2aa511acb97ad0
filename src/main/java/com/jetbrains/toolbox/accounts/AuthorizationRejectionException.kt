/*
 * Defines an exception that passes its message straight to Exception. When the class loads, its
 * companion computes one private name by XORing each character with 30 and with a mask that
 * repeats every 7 positions. A single-character input is first XORed with 105.
 */
package com.jetbrains.toolbox.accounts

class AuthorizationRejectionException(message: String) : Exception(message) {
  companion object {
    private val messageParamName = decodeString(30, prepareKey(""))

    private fun prepareKey(s: String): CharArray {
      val n = s.toCharArray()
      if (n.size < 2) n[0] = (105 xor n[0].toInt()).toChar()
      return n
    }

    private fun decodeString(i: Int, n: CharArray): String {
      var j = 0
      while (j < n.size) {
        n[j] = (n[j].toInt() xor i xor when (j % 7) {
          0 -> 126
          1 -> 90
          2 -> 46
          3 -> 10
          4 -> 41
          5 -> 85
          else -> 105
        }).toChar()
        j++
      }
      return java.lang.String(n).intern()
    }
  }
}
