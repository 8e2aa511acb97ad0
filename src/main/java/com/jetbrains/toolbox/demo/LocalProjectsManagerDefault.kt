/*
 * Default factory for LocalProjectsManager: invoke only throws IllegalStateException carrying
 * errorMessage, which prepare then decode (seed 118) build once when the object initializes.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.ProjectsManager

internal object LocalProjectsManagerDefault : Function0<ProjectsManager> {

  private val errorMessage = decode(118, prepare(""))

  public override operator fun invoke(): ProjectsManager {
    throw IllegalStateException(errorMessage)
  }

  private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Arrays of two or more chars are returned unchanged; for a one-char array that char is XORed
    // with 0xc.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
  }

  // XORs every char with the seed and a mask chosen by its position
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 6
        1 -> 38
        2 -> 102
        3 -> 72
        4 -> 63
        5 -> 127
        else -> 12
      }
      // Index 0 uses key 118 xor 6 = 112, and index 7 wraps back to mask 6.
      chars[index] = (chars[index].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
