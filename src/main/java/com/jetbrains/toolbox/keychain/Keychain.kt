/*
 * Adds a reset helper to Keychain that clears a key by writing an empty secret through
 * writeToKeychain. The default service name comes from a string table decoded at file load, using
 * the same length-prefixed XOR scheme as the other keychain classes.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

/**
 * The effect of an empty secret is left to the Keychain implementation. The service defaults to
 * table entry 2.
 */
fun Keychain.resetInKeychain(key: String, service: String = stringTable[2]) {
    writeToKeychain(key, "", service)
}

// Strings are kept XOR-encoded in length-prefixed blocks and decoded on class load
private val stringTable: Array<String> = ArrayList<String>(4).apply {
    decodeBlock("", 6, 32, this)
    decodeBlock("", 7, 8, this)
}.toTypedArray()

/**
 * Entry lengths come first from firstLength and then from a length char placed before each
 * following entry. The loop stops once start reaches the end of encoded.
 */
private fun decodeBlock(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        out.add(decodeEntry(key, encoded.substring(start, start + length)))
        start += length
        if (start >= encoded.length) return
        length = encoded[start].code
        start++
    }
}

private fun decodeEntry(key: Int, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3d).toChar()
    }
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 104
            1 -> 32
            2 -> 2
            3 -> 42
            4 -> 31
            5 -> 93
            else -> 61
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
