/*
 * Default factory for LocalExternalResourceLoader: invoke only throws IllegalStateException
 * carrying errorMessage, which prepare then decode (seed 90) build once when the object
 * initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ExternalResourceLoader

internal object LocalExternalResourceLoaderDefault : Function0<ExternalResourceLoader> {

  private val errorMessage = decode(90, prepare(""))

  public override operator fun invoke(): ExternalResourceLoader {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x13.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x13).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 108
        1 -> 74
        2 -> 75
        3 -> 94
        4 -> 51
        5 -> 94
        else -> 19
      }
      // Index 0 uses key 90 xor 108 = 54, and index 7 wraps back to mask 108.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
