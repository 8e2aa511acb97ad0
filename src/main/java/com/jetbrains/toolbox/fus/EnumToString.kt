/*
 * Acts as a one-argument function returning an enum constant's toString() text; it also builds a
 * private message string once at initialization, passing decodeChars output to decodeString.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object EnumToString : Lambda<String> (1), Function1<Enum<*>, String> {
    override fun invoke(p1: Enum<*>): String {return p1.toString()}

    private val nullCheckMessage = decodeString(84, decodeChars(""))

    // XORs every char with the given key and a key that rotates over seven values
    private fun decodeString(prime: Int, buffer: CharArray) =
        buffer.let {
            var n = buffer.size
            var o = prime
            var i = 0
            while (n > i) {
                // The key is prime xor the entry for i % 7: at i = 8 the entry is 92, so with
                // prime 84 that char flips by 84 xor 92 = 8.
                buffer[i] = (o xor buffer[i].toInt() xor (i % 7).let {
                    when (it) {
                        0 -> 7
                        1 -> 92
                        2 -> 111
                        3 -> 12
                        4 -> 13
                        5 -> 71
                        else -> 40
                    }
                }).toChar()
                i++
            }
            buffer
        }.let(::String).intern()

    private fun decodeChars(input: String) = input.toCharArray().also {
        if (it.size < 2) it[0] = ((it[0].toInt() xor 40).toChar())
    }
}
