package com.jetbrains.toolbox.fus

import java.util.Locale
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ToolSettingsStateName : Lambda<String> (1), Function1<FusEnums.State, String> {
    override fun invoke(p1: FusEnums.State) =
        p1.name.lowercase(Locale.ROOT)

    private val strings = object {
        fun push(string: String): Int = stringId.also {
            strings[it] = string
            stringId++
        }

        val stringCount = 2
        var stringId = 0
        val strings: Array<String?> = arrayOfNulls<String>(stringCount)
    }.run {
        // the encoded text holds the pieces one after another, each followed by the length of the next
        val encoded = ""
        val length = encoded.length
        var chunk = 50
        var offset = -1
        while (true) {
            offset++
            push(decodeString(117, decodeChars(encoded.substring(offset, offset + chunk))))
            offset += chunk
            if (offset >= length) break
            chunk = encoded[offset].toInt()
        }
        stringId = 0
        strings // returns strings array from object expression
    }

    // XORs every char with the given key and a key that rotates over seven values
    private fun decodeString(prime: Int, buffer: CharArray) =
        buffer.let {
            var n = buffer.size
            var o = prime
            var i = 0
            while (n > i) {
                buffer[i] = (o xor buffer[i].toInt() xor (i % 7).let {
                    when (it) {
                        0 -> 69
                        1 -> 49
                        2 -> 7
                        3 -> 120
                        4 -> 60
                        5 -> 76
                        else -> 99
                    }
                }).toChar()
                i++
            }
            buffer
        }.let(::String).intern()

    private fun decodeChars(input: String) = input.toCharArray().also {
        if (it.size < 2) it[0] = ((it[0].toInt() xor 99).toChar())
    }
}
