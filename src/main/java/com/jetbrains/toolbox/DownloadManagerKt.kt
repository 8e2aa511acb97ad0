package com.jetbrains.toolbox

import java.time.Duration

// Encoded string table, decoded once when the file class is loaded
private val strings: Array<String> = decodeStrings()

internal val DOWNLOAD_DIR: String = strings[0]
val DEFAULT_DOWNLOAD_TIMEOUT: Duration = Duration.ofMinutes(10)

// Each entry is preceded by a char holding its length; the first length is given
private fun decodeStrings(): Array<String> {
    val packed = ""
    val result = ArrayList<String>(2)
    var length = 8
    var start = 0
    while (true) {
        result += decode(74, packed.substring(start, start + length))
        start += length
        if (start >= packed.length) break
        length = packed[start].code
        start++
    }
    return result.toTypedArray()
}

private fun decode(key: Int, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 42
            1 -> 37
            2 -> 115
            3 -> 68
            4 -> 49
            5 -> 23
            else -> 42
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
