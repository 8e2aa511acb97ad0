package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.datamodel.ProxyType
import java.util.Locale
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ProxyTypeName : Lambda<String> (1), Function1<ProxyType, String> {
    override fun invoke(p1: ProxyType) =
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
        var chunk = 2
        var offset = -1
        while (true) {
            offset++
            push(decodeString(59, decodeChars(encoded.substring(offset, offset + chunk))))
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
                        0 -> 4
                        1 -> 18
                        2 -> 28
                        3 -> 64
                        4 -> 56
                        5 -> 26
                        else -> 107
                    }
                }).toChar()
                i++
            }
            buffer
        }.let(::String).intern()

    private fun decodeChars(input: String) = input.toCharArray().also {
        if (it.size < 2) it[0] = ((it[0].toInt() xor 107).toChar())
    }
}
