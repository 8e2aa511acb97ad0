package com.jetbrains.toolbox

import kotlin.text.Regex

// Encoded string table, decoded once when the file class is loaded.
private val strings: Array<String> = run {
    val encoded = ""
    val table = arrayOfNulls<String>(2)
    var count = 0
    var chunkLength = 3
    var index = -1
    while (true) {
        index++
        table[count++] = decode(1, prepare(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= encoded.length) break
        chunkLength = encoded[index].code
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 12
            1 -> 23
            2 -> 2
            3 -> 35
            4 -> 5
            5 -> 23
            else -> 70
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

fun filenameFromUrl(url: String): String {
    val filename = url.substringAfterLast('/').let {
        if (it.contains('?')) it.substringBeforeLast('?') else it
    }
    return filename.replace(Regex(strings[1]), "")
}
