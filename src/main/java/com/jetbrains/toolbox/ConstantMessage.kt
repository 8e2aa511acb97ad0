/*
 * Supplies one fixed message as a zero-argument function. ConstantMessage decodes it once, at
 * object initialization, using this file's own prepareChars and decodeString, which have a
 * different single-character xor and mask than the other files. Every call then returns that same
 * interned string.
 */
package com.jetbrains.toolbox

internal object ConstantMessage : () -> String {
    private val constantMessage = decodeString(21, prepareChars(""))

    override fun invoke(): String = constantMessage
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 121
            1 -> 44
            2 -> 32
            3 -> 45
            4 -> 86
            5 -> 33
            else -> 36
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
