/*
 * Builds a three-entry string table when the file is loaded, by splitting one packed string into
 * length-prefixed chunks and XOR-transforming each chunk. Two entries then become a settings key
 * and a date-time formatter.
 */
@file:JvmName("SelfSettingsKt")

package com.jetbrains.toolbox.datamodel

import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Decodes the packed string table before the properties below read it.
private val decodedStrings: Array<String> = run {
  val strings = Array<String>(3) { "" }
  var count = 0
  val packed = ""
  val length = packed.length
  // The first chunk is 20 characters long. Each later chunk's length is the character code just
  // before that chunk.
  var chunkLength = 20
  var pos = -1
  while (true) {
    pos += 1
    // Each chunk is decoded with key 74 and stored in the next slot of the table.
    strings[count++] = decryptString(74, toDecryptionChars(packed.substring(pos, pos + chunkLength)))
    pos += chunkLength
    if (pos >= length) {
      break
    }
    chunkLength = packed[pos].code
  }
  strings
}

@JvmField
val PRIVACY_POLICY_SETTINGS_VERSION_KEY: String =
    decodedStrings[0]

/**
 * Uses the system default zone as it stands when the file is loaded.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern(decodedStrings[1]).withZone(ZoneId.systemDefault())

private fun toDecryptionChars(s: String): CharArray {
  val chars = s.toCharArray()
  // Only a one-character chunk gets its first character flipped by 0x10.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x10).toChar()
  return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
  var idx = 0
  while (true) {
    val length = chars.size
    if (length <= idx) break
    val ch = chars[idx]
    // The mask repeats every seven positions, and each one is combined with the key by XOR.
    val mask = when (idx % 7) {
      0 -> 36
      1 -> 123
      2 -> 115
      3 -> 51
      4 -> 37
      5 -> 66
      else -> 16
    }
    chars[idx] = (ch.code xor (key xor mask)).toChar()
    idx++
  }
  // intern() returns the canonical pooled instance.
  return String(chars).intern()
}
