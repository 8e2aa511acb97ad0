/*
 * Reads the active ANSI code page through JNA by binding GetACP from a Windows library. The
 * library name comes from unmask and then decode with key 108. If loading yields null, a stub
 * whose GetACP returns 0 takes its place.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Win32Nls : StdCallLibrary {
  @Suppress("unused")
  fun GetACP(): Int

  companion object {
    val INSTANCE: Win32Nls =
      Native.load(decode(108, unmask("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: {
          object : Win32Nls {
            override fun GetACP(): Int {
              return 0
            }
          }
        }.invoke()

    // Restores an obfuscated string literal: first pass for single-char literals.
    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      return chars
    }

    // Restores an obfuscated string literal: XOR with the key and a position-dependent mask.
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven positions, so index 9 uses 65 and the effective XOR is 108
        // xor 65 = 45.
        val mask = when (index % 7) {
          0 -> 31
          1 -> 9
          2 -> 65
          3 -> 124
          4 -> 46
          5 -> 60
          else -> 121
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
