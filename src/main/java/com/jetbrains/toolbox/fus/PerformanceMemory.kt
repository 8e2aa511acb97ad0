/*
 * Creates a new FusFieldDescriptions.MemoryPerformance whenever the singleton is called as a
 * function. On first access the object's init decodes a string table into decodedNames; the length
 * of each chunk is the code of the char just before it. Each chunk passes through toXoredChars and
 * then decodeString with key 97, and invoke uses none of the results.
 */
package com.jetbrains.toolbox.fus

internal object PerformanceMemory : () -> FusFieldDescriptions.MemoryPerformance  {
    private val decodedNames: Array<String?>

    init {
        // Decodes the string table; each chunk's length is stored inline before it
        val names: Array<String?> = arrayOfNulls<String>(2)
        var index: Int = 0
        val encoded: String = ""
        val length: Int = encoded.length
        var chunkLength: Int = 9
        // From -1, the first increment starts the first chunk at index 0 with the seeded length 9.
        var position = -1
        while (true) {
            position++
            val chars: CharArray = toXoredChars(encoded.substring(position, position + chunkLength))
            // The same key 97 is used for every chunk; only the per-position mask varies.
            val decoded: String = decodeString(97, chars)
            names[index++] = decoded
            position += chunkLength
            if (position >= length) { break }
            chunkLength = encoded[position].code
        }

        decodedNames = names
    }

    override fun invoke(): FusFieldDescriptions.MemoryPerformance {
        return FusFieldDescriptions.MemoryPerformance()
    }

    // Strings shorter than two characters get an extra XOR on their first char
    private fun toXoredChars(value: String): CharArray {
        val code: CharArray = value.toCharArray()
        if (code.size < 2) {
            code[0] = (code[0].code xor 0x29).toChar()
        }
        return code
    }

    // XORs every char with the key combined with a position-dependent value
    private fun decodeString(type: Int, code: CharArray): String {
        var codeIndex = 0
        while (codeIndex < code.size) {

            val xoredChar = code[codeIndex]
            // For type 97, index 0 gives 97 xor 12 = 109, and index 7 reuses it.
            val xorValue = when (codeIndex % 7) {
                0 -> type xor 12
                1 -> type xor 6
                2 -> type xor 64
                3 -> type xor 64
                4 -> type xor 54
                5 -> type xor 120
                else -> type xor 41
            }
            val plainChar = (xoredChar.code xor xorValue).toChar()
            code[codeIndex] = plainChar
            codeIndex++
        }
        return String(code).intern()
    }

}
