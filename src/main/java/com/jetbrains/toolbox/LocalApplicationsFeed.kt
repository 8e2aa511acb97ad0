/*
 * Builds a two-entry string table once, when the file's top-level values initialise, and exposes
 * the entries as the JVM static fields APPLICATIONS_SUBDIRECTORY and LATEST_SYMLINK.
 */
package com.jetbrains.toolbox

// Encoded string table: chunks prefixed by their length, each decoded with a rolling xor mask
private val strings: Array<String> = run {
    val result = arrayOfNulls<String>(2)
    var count = 0
    val packed = ""
    val length = packed.length
    var chunkLength = 4
    var offset = -1
    while (true) {
        // Offset starts at -1, so the first chunk begins at index 0; on later passes this
        // increment steps over the length-prefix character.
        offset++
        result[count++] = decode(107, prepare(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        // The character just after a chunk gives the length of the next chunk.
        chunkLength = packed[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

@JvmField
val APPLICATIONS_SUBDIRECTORY: String = strings[0]

@JvmField
val LATEST_SYMLINK: String = strings[1]

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Single-character chunks get an extra xor with 0x58 before decoding.
        chars[0] = (chars[0].code xor 0x58).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 92
            1 -> 87
            2 -> 5
            3 -> 80
            4 -> 108
            5 -> 81
            else -> 88
        }
        // Each character is xored with the key combined with a mask that cycles through seven
        // values by position, and the result is interned.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
