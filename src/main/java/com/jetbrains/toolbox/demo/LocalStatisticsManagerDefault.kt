/*
 * Default factory for LocalStatisticsManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 21) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.StatisticsManager

internal object LocalStatisticsManagerDefault : Function0<StatisticsManager> {

  private val errorMessage = decode(21, prepare(""))

  public override operator fun invoke(): StatisticsManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x6a.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 14
        1 -> 102
        2 -> 90
        3 -> 49
        4 -> 29
        5 -> 127
        else -> 106
      }
      // Index 0 uses key 21 xor 14 = 27, and index 7 wraps back to mask 14.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
