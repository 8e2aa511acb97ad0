package com.jetbrains.toolbox.fus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ProjectsFactory : FunctionReferenceImpl(0, FusFieldDescriptions.Projects::class.java,
    strings[1], strings[0], 0
), Function0<FusFieldDescriptions.Projects> {
    override fun invoke(): FusFieldDescriptions.Projects {
        return FusFieldDescriptions.Projects()
    }
}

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
    var chunk = 9
    var offset = -1
    while (true) {
        offset++
        push(decodeString(114, decodeChars(encoded.substring(offset, offset + chunk))))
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
                    0 -> 47
                    1 -> 14
                    2 -> 29
                    3 -> 33
                    4 -> 86
                    5 -> 74
                    else -> 95
                }
            }).toChar()
            i++
        }
        buffer
    }.let(::String).intern()

private fun decodeChars(input: String) = input.toCharArray().also {
    if (it.size < 2) it[0] = ((it[0].toInt() xor 95).toChar())
}
