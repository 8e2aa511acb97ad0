package com.jetbrains.toolbox

@JvmField
val settingsFileName: String = decrypt(76, unmask(""))

// Strings are kept masked and restored when the file class is loaded.
private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    val masks = intArrayOf(79, 7, 126, 83, 76, 107, 40)
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    return String(chars).intern()
}
