package com.jetbrains.toolbox

private val strings: Array<String> = ArrayList<String>().apply {
  unpack(this, "", 16, 97)
  unpack(this, "", 7, 119)
}.toTypedArray()

private val FLEET_PAGE = strings[4]

internal fun platformPath(
  macDir: String,
  winVar: String,
  winSub: String,
  xdgVar: String,
  xdgDfl: String,
  xdgSub: String
): String {
  val homeDir: String? = System.getProperty(strings[5])
  return when {
    OS.isMac -> homeDir + strings[10] + macDir + strings[9]
    OS.isWindows -> {
      val base = (System.getenv(winVar).takeUnless { it.isNullOrEmpty() }
        ?: (homeDir + strings[12] + (if (winVar.startsWith(strings[7])) strings[6] else strings[11]))) + strings[0]
      if (winSub.isNotEmpty()) base + winSub else base
    }
    OS.isLinux -> {
      val base = (System.getenv(xdgVar).takeUnless { it.isNullOrEmpty() }
        ?: (homeDir + xdgDfl)) + strings[2]
      if (xdgSub.isNotEmpty()) base + xdgSub else base
    }
    else -> error(strings[3])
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
    chars[0] = (chars[0].code xor 0x43).toChar()
  }
  return chars
}

/** Reverses the position-dependent XOR masking of [chars] for the given [key]. */
private fun unmask(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 111
      1 -> 88
      2 -> 21
      3 -> 97
      4 -> 2
      5 -> 121
      else -> 67
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
