/*
 * Provides analytics event names, state labels, an assistant URL and platform descriptors, all
 * read from one string table decoded when the file class initializes, and maps keychain backend
 * names to enum values. Properties initialize in declaration order, so the table comes before
 * every lookup and the OS label comes before the flavor built from it.
 */
@file:JvmName("JetBrainsAnalyticsImplKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.KeychainBackend
import java.util.Locale

// Encoded string table, decoded once when the file class is initialized
private val STRINGS: Array<String> = decodeTable(17, Triple("", 10, 23), Triple("", 15, 17))

@JvmField
val DOWNLOADING_STARTED_EVENT = STRINGS[9]
@JvmField
val DOWNLOADING_FINISHED_EVENT = STRINGS[10]
@JvmField
val TOOL_ACTION_FAILED = STRINGS[3]
@JvmField
val TOOL_ACTION_CANCELLED = STRINGS[4]
@JvmField
val TOOL_ACTION_SUCCEEDED = STRINGS[1]
@JvmField
val STATE_ENABLED = STRINGS[5]
@JvmField
val STATE_DISABLED = STRINGS[13]
@JvmField
val FUS_ASSISTANT_URL = STRINGS[8]
@JvmField
internal val OSforStatistics = if (OS.isLinux) {
  STRINGS[7]
} else if (OS.isMac) {
  STRINGS[16]
} else if (OS.isWindows) {
  STRINGS[12]
} else {
  STRINGS[14]
}
@JvmField
internal val OSFlavorForStatistics = if (OS.isLinux) {
  val data = linuxOsReleaseInfo

  ("$OSforStatistics" + "" + data.name.lowercase(Locale.ROOT)).trim()
} else {
  OSforStatistics
}
@JvmField
internal val OSVersionForStatistics = if (OS.isLinux) {
  val data = linuxOsReleaseInfo

  data.version.trim()
} else {
  when {
    OS.isMac -> System.getProperty(STRINGS[0])
    OS.isWindows -> System.getProperty(STRINGS[0])
    else -> ""
  }
}

/**
 * Any backend string other than the three listed ones yields null.
 */
internal fun keychainBackend(keychain: Keychain): KeychainBackend? = when (keychain.backend) {
  STRINGS[6] -> KeychainBackend.KWallet
  STRINGS[11] -> KeychainBackend.Fallback
  STRINGS[15] -> KeychainBackend.LibSecret
  else -> null
}

// Each segment is a packed string of length-prefixed chunks, decoded with its own key
private fun decodeTable(size: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
  val table = Array(size) { "" }
  var count = 0
  for ((packed, firstLength, key) in segments) {
    var length = firstLength
    var index = -1
    while (true) {
      // The first chunk has no prefix, so index goes from -1 to 0. After that, this step skips the
      // prefix char whose code set the chunk length.
      index++
      table[count++] = decodeString(key, toMaskedChars(packed.substring(index, index + length)))
      index += length
      if (index >= packed.length) break
      length = packed[index].code
    }
  }
  return table
}

private fun toMaskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x3d).toChar()
  }
  return chars
}

/**
 * XORs each char with key xor a salt chosen by position modulo 7. With key 23, position 0 uses 23
 * xor 69 = 82.
 */
private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 69
      1 -> 14
      2 -> 32
      3 -> 43
      4 -> 94
      5 -> 98
      else -> 61
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
