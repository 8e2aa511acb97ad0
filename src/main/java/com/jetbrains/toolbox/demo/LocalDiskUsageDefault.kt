/*
 * Default factory for LocalDiskUsage: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 101) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationDiskUsage

internal object LocalDiskUsageDefault : Function0<ApplicationDiskUsage> {

  private val errorMessage = decode(101, prepare(""))

  public override operator fun invoke(): ApplicationDiskUsage {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x45.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x45).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 26
        1 -> 101
        2 -> 13
        3 -> 18
        4 -> 25
        5 -> 69
        else -> 69
      }
      // Index 0 uses key 101 xor 26 = 127; positions 5 and 6 share mask 69, so they get the same
      // key.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
