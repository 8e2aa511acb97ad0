/*
 * Resolves the logs folder for a locally installed entry. A data location set in its settings
 * wins, and the platform's default logs directory is the fallback. The two path segments come from
 * a small string table, decoded once by the private helpers below when the file class is loaded.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.div
import java.io.File

val ApplicationManagerModelLocalEntryModel.logsDirectory: File?
    get() {
        val dataLocation = settingsModel.intellij?.dataLocation
        return if (dataLocation.isNullOrEmpty()) {
            feedItem.intelliJPlatform?.defaultLogsDirectory
        } else {
            // Appends table entry 2, then entry 1, as nested child folders.
            File(dataLocation).div(decodedStrings[2]).div(decodedStrings[1])
        }
    }

// String table decoded chunk by chunk when the file class is loaded
private val decodedStrings: Array<String> = run {
    val strings = Array(3) { "" }
    var index = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = 6
    var position = -1
    // Chunk layout: the first chunk is 6 chars, and each later chunk is preceded by one char whose
    // code gives its length.
    while (true) {
        position++
        strings[index++] = decrypt(103, stringToChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) break
        chunkLength = encoded[position].code
    }
    strings
}

private fun stringToChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2)
        // A one-char chunk gets an extra XOR with 0x62 before the shared decrypt.
        chars[0] = (chars[0].code xor 0x62).toChar()
    return chars
}

private fun decrypt(randomNumber: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val currentChar = chars[i]
        val randomNumberSection = when(i % 7) {
            0 -> "5d".toInt(16)
            1 -> "74".toInt(16)
            2 -> "64".toInt(16)
            3 -> "6e".toInt(16)
            4 -> "7c".toInt(16)
            5 -> "39".toInt(16)
            6 -> "62".toInt(16)
            else -> -1
        }
        // The key cycles with period 7; for example, at i=0 it is 103 xor 0x5d = 0x3a.
        val k = randomNumber xor randomNumberSection
        chars[i] = (currentChar.code xor k).toChar()
    }
    return String(chars).intern()
}
