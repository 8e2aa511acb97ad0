/*
 * Default factory for LocalServiceManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 68) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.ServiceManager

internal object LocalServiceManagerDefault : Function0<ServiceManager> {

  private val errorMessage = decode(68, prepare(""))

  public override operator fun invoke(): ServiceManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x46.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 122
        1 -> 80
        2 -> 73
        3 -> 116
        4 -> 56
        5 -> 111
        else -> 70
      }
      // Index 0 uses key 68 xor 122 = 62, and index 7 wraps back to mask 122.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
