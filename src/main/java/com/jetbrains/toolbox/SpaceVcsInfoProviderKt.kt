/*
 * Holds one top-level constant, restored at file initialization by XOR-ing a text with a key and a
 * position-based mask.
 */
package com.jetbrains.toolbox

private val SPACE_CLOUD = decode(30, xorChars(""))

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
    }
    return chars
}

/**
 * The mask repeats every seven characters, and the result is interned.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 52
            1 -> 3
            2 -> 23
            3 -> 6
            4 -> 122
            5 -> 40
            else -> 34
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
