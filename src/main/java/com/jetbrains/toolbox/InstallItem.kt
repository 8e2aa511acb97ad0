package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

private val strings: Array<String> = ArrayList<String>().apply {
  unpack(this, "", 13, 89)
  unpack(this, "", 10, 63)
}.toTypedArray()

data class InstallItem(
  val channel: LocalChannel?,
  val remoteItem: RemoteFeedItem,
  val patches: InstallPatchSequence?
) {

  override fun toString(): String {
    return strings[4] +
      channel +
      strings[0] +
      remoteItem +
      strings[5] +
      patches
  }

  fun toDebugString(): String {
    return strings[1] +
      channel?.channelId +
      strings[6] +
      remoteItem
  }
}

/**
 * Splits [packed] into length-prefixed chunks (the first chunk is [firstLength] long)
 * and appends each unmasked chunk to [out].
 */
private fun unpack(out: MutableList<String>, packed: String, firstLength: Int, key: Int) {
  var start = 0
  var count = firstLength
  while (true) {
    out += unmask(key, maskedChars(packed.substring(start, start + count)))
    start += count
    if (start >= packed.length) return
    count = packed[start].code
    start++
  }
}

/** Single-character inputs get an extra mask on their only character. */
private fun maskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x32).toChar()
  }
  return chars
}

/** Reverses the position-dependent XOR masking of [chars] for the given [key]. */
private fun unmask(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 116
      1 -> 47
      2 -> 96
      3 -> 44
      4 -> 54
      5 -> 65
      else -> 50
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
