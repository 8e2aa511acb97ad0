/*
 * Default factory for LocalFeedjetManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 116) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.FeedjetManager

internal object LocalFeedjetManagerDefault : Function0<FeedjetManager> {

  private val errorMessage = decode(116, prepare(""))

  public override operator fun invoke(): FeedjetManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x66.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x66).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 58
        1 -> 115
        2 -> 116
        3 -> 96
        4 -> 62
        5 -> 42
        else -> 102
      }
      // Index 0 uses key 116 xor 58 = 78, and index 7 wraps back to mask 58.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
