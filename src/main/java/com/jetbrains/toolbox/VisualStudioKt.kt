/*
 * Exposes a Hive alias for String and a top-level key constant that is XOR-decoded once, when this
 * file's class is initialized.
 */
@file:JvmName("VisualStudioKt")

package com.jetbrains.toolbox

typealias Hive = String

val VS_INSTANCE_ID_KEY: String = decodeString(23, prepareChars(""))

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x76).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for ((index, _) in chars.withIndex()) {
        val keyPart = when (index % 7) {
            0 -> 10
            1 -> 1
            2 -> 24
            3 -> 17
            4 -> 2
            5 -> 45
            6 -> 118
            else -> 0
        }

        // The mask repeats every 7 chars. With key 23, index 0 uses 23 xor 10 = 29.
        val mask = key xor keyPart
        chars[index] = (chars[index].code xor mask).toChar()
    }

    return String(chars).intern()
}
