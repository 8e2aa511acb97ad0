package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {
  fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

  companion object {
    val INSTANCE: Win32Psapi? = run {
      val strings = unpack("")
      if (OS.isWindows) {
        @Suppress("DEPRECATION")
        Native.loadLibrary(
          strings[1],
          Win32Psapi::class.java
        ) ?: throw NullPointerException(strings[0])
      }
      else {
        null
      }
    }

    // Splits a packed obfuscated literal into its parts; each later part is prefixed by its length.
    private fun unpack(packed: String): Array<String?> {
      val parts = arrayOfNulls<String>(2)
      var count = 0
      val length = packed.length
      var chunkLength = 'M'.code
      var start = -1
      while (true) {
        start++
        parts[count++] = decode(78, unmask(packed.substring(start, start + chunkLength)))
        start += chunkLength
        if (start >= length) {
          break
        }
        chunkLength = packed[start].code
      }
      return parts
    }

    // Restores an obfuscated string literal: first pass for single-char literals.
    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x74).toChar()
      }
      return chars
    }

    // Restores an obfuscated string literal: XOR with the key and a position-dependent mask.
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 36
          1 -> 1
          2 -> 23
          3 -> 19
          4 -> 116
          5 -> 19
          else -> 116
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
