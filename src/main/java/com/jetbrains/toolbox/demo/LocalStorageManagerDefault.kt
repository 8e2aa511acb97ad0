/*
 * Default factory for LocalStorageManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 100) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.StorageManager

internal object LocalStorageManagerDefault : Function0<StorageManager> {

  private val errorMessage = decode(100, prepare(""))

  public override operator fun invoke(): StorageManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0x30.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x30).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 19
        1 -> 104
        2 -> 28
        3 -> 16
        4 -> 111
        5 -> 107
        else -> 48
      }
      // Index 0 uses key 100 xor 19 = 119, and index 7 wraps back to mask 19.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
