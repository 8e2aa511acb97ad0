/*
 * Binds, through JNA with wide-character options, the Win32 calls that build and free an
 * environment block for a token. The library name comes from unmask and then decode with key 15.
 * The !! makes companion initialisation fail with NullPointerException if loading returns null.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
  /**
   * The caller owns the block returned in lpEnvironment and must release it with
   * DestroyEnvironmentBlock.
   */
  @Suppress("unused", "FunctionName")
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: HANDLE, inherit: Boolean): Boolean

  @Suppress("unused", "FunctionName")
  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

  companion object {
    val INSTANCE: Win32Userenv =
      Native.load(decode(15, unmask("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

    // Restores an obfuscated string literal: first pass for single-char literals.
    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
      }
      return chars
    }

    // Restores an obfuscated string literal: XOR with the key and a position-dependent mask.
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 105
          1 -> 102
          2 -> 72
          3 -> 31
          4 -> 81
          5 -> 96
          else -> 64
        }
        // Index 3 uses mask 31, so its char is XORed with 15 xor 31 = 16.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
