/*
 * Maps Visual Studio registry key names to the version labels the Windows scanner uses in display
 * names. Keys without an entry fall back to the key itself. All fourteen strings are built once at
 * file initialisation, using the same chunked XOR scheme as the scanner's companion but with this
 * file's own salts, masks and single-character XOR.
 */
@file:JvmName("DetectedApplicationsScannerWindowsKt")

package com.jetbrains.toolbox

@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(14)
    var count = 0
    var data = ""
    var chunkLength = 4
    var position = 0
    var salt = 70
    var lastPart = false
    while (true) {
        decoded[count++] = decrypt(salt, prepareChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < data.length) {
            chunkLength = data[position].code
            position++
            continue
        }
        if (lastPart) {
            break
        }
        // the table is stored in two parts with different salts
        data = ""
        chunkLength = 4
        position = 0
        salt = 109
        lastPart = true
    }
    decoded as Array<String>
}

/**
 * Seven pairs use each of the fourteen decoded strings exactly once.
 */
val ourVsMarketingVersionsMap: Map<String, String> = mapOf(
    strings[6] to strings[3],
    strings[5] to strings[7],
    strings[0] to strings[11],
    strings[13] to strings[9],
    strings[12] to strings[1],
    strings[2] to strings[8],
    strings[4] to strings[10]
)

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        // Single-character chunks are XORed with 0x33 first.
        chars[0] = (chars[0].code xor 0x33).toChar()
    }
    return chars
}

private fun decrypt(salt: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // For example, index 0 with salt 70 uses mask 89, giving key 31.
        val mask = when (index % 7) {
            0 -> 89
            1 -> 85
            2 -> 81
            3 -> 4
            4 -> 87
            5 -> 84
            else -> 51
        }
        chars[index] = (chars[index].code xor (salt xor mask)).toChar()
    }
    return String(chars).intern()
}
