/*
 * Builds an error message as a zero-argument function: a fixed prefix followed by the wrapped
 * exception's message. The prefix is decoded once in the companion object by this file's own
 * prepareChars and decodeString. A null message is appended as "null" by string concatenation.
 */
package com.jetbrains.toolbox

internal class TokenErrorMessage(private val tokenException: Throwable) : () -> String {
    override fun invoke(): String = tokenErrorPrefix + tokenException.message

    private companion object {
        private val tokenErrorPrefix = decodeString(87, prepareChars(""))
    }
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x61).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 18
            1 -> 89
            2 -> 109
            3 -> 22
            4 -> 66
            5 -> 85
            else -> 97
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
