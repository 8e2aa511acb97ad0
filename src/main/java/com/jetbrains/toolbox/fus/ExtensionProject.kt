/*
 * Builds a new FusFieldDescriptions.ExtensionProject each time the singleton is invoked as a
 * function. Initialization runs once, on first access, and fills decodedNames from a string table
 * in which the char before each chunk holds that chunk's length; every chunk is copied by
 * toXoredChars and unmasked by decodeString with key 76. invoke does not depend on the decoded
 * names.
 */
package com.jetbrains.toolbox.fus

internal object ExtensionProject : () -> FusFieldDescriptions.ExtensionProject  {
    private val decodedNames: Array<String?>

    init {
        // Decodes the string table; each chunk's length is stored inline before it
        val names: Array<String?> = arrayOfNulls<String>(2)
        var index: Int = 0
        val encoded: String = ""
        val length: Int = encoded.length
        var chunkLength: Int = 9
        var position = -1
        while (true) {
            position++
            val chars: CharArray = toXoredChars(encoded.substring(position, position + chunkLength))
            val decoded: String = decodeString(76, chars)
            names[index++] = decoded
            position += chunkLength
            if (position >= length) { break }
            // The char after a chunk holds the next chunk's length as its code, and the position++
            // that follows skips past it.
            chunkLength = encoded[position].code
        }

        decodedNames = names
    }

    override fun invoke(): FusFieldDescriptions.ExtensionProject {
        return FusFieldDescriptions.ExtensionProject()
    }

    // Strings shorter than two characters get an extra XOR on their first char
    private fun toXoredChars(value: String): CharArray {
        val code: CharArray = value.toCharArray()
        if (code.size < 2) {
            code[0] = (code[0].code xor 0x40).toChar()
        }
        return code
    }

    // XORs every char with the key combined with a position-dependent value
    private fun decodeString(type: Int, code: CharArray): String {
        var codeIndex = 0
        while (codeIndex < code.size) {

            val xoredChar = code[codeIndex]
            // XOR undoes itself, so each char is restored by the same mask that encoded it; index
            // 0 uses 76 xor 125 = 49.
            val xorValue = when (codeIndex % 7) {
                0 -> type xor 125
                1 -> type xor 89
                2 -> type xor 42
                3 -> type xor 33
                4 -> type xor 125
                5 -> type xor 124
                else -> type xor 64
            }
            val plainChar = (xoredChar.code xor xorValue).toChar()
            code[codeIndex] = plainChar
            codeIndex++
        }
        return String(code).intern()
    }

}
