package com.jetbrains.toolbox.fus

import java.util.Locale

internal fun <T : Enum<T>> Enum<T>.toSpaceCase() =
    name.replace('_', ' ').toLowerCase(Locale.ROOT)

private val expressionMessage = decodeString(77, decodeChars(""))

// XORs every char with the given key and a key that rotates over seven values
private fun decodeString(prime: Int, buffer: CharArray) =
    buffer.let {
        var n = buffer.size
        var o = prime
        var i = 0
        while (n > i) {
            buffer[i] = (o xor buffer[i].toInt() xor (i % 7).let {
                when (it) {
                    0 -> 112
                    1 -> 115
                    2 -> 5
                    3 -> 93
                    4 -> 65
                    5 -> 68
                    else -> 27
                }
            }).toChar()
            i++
        }
        buffer
    }.let(::String).intern()

private fun decodeChars(input: String) = input.toCharArray().also {
    if (it.size < 2) it[0] = ((it[0].toInt() xor 27).toChar())
}
