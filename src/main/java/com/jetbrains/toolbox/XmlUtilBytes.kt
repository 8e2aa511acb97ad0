/*
 * Turns a string into a lazy sequence of its bytes, and when the object is first used it also
 * builds a private two-slot string table. The table is filled by walking an encoded source in
 * length-prefixed chunks. Each chunk goes through decodeChars and then decodeString, which XORs
 * every char with a key mixed with a seven-step cycle of constants.
 */
package com.jetbrains.toolbox

object XmlUtilBytes : (String) -> Sequence<Byte> {
    private val argName = decodeStrings()
    
    /**
     * Kotlin's toByteArray uses UTF-8 by default, and asSequence reads the resulting array lazily.
     */
    override fun invoke(str: String): Sequence<Byte> {
        return str.toByteArray().asSequence()
    }
    
    // Unpacks the encoded string table; after the first chunk, each chunk's length is stored as a char before it
    private fun decodeStrings(): Array<String> {
        val strings = Array<String>(2) { "" }
        run {
            var current = strings
            var currentIndex = 0
            val data = ""
            var dataLen = "".length
            var keyLen = 2
            var dataIndex = -1
            // dataIndex starts at -1, so the first increment lands on 0. For later chunks, the
            // increment steps past the length char that was read below.
            while (true) {
                dataIndex++
                current[currentIndex++] = decodeString(109, decodeChars(data.substring(dataIndex, dataIndex + keyLen)))
                dataIndex += keyLen
                if (dataIndex >= dataLen) {
                    return strings
                }
                keyLen = data[dataIndex].code
            }
        }
    }
    
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        when (chars.size < 2) {
            // Only a chunk shorter than two chars gets its first char pre-XORed with 13; longer
            // chunks are returned unchanged.
            true -> chars[0] = (chars[0].code xor 13).toChar()
            false -> {}
        }
        return chars
    }
    
    private fun decodeString(pIdx: Int, chars: CharArray): String {
        val size = chars.size
        val idx = pIdx
        var i = 0
        while (i < size) {
            // The mask for position i is pIdx XOR the constant picked by i % 7. For example, with
            // pIdx 109 and i = 9, 9 % 7 = 2 picks 120, so the mask is 109 xor 120 = 21.
            chars[i] = (chars[i].code xor ((idx xor when (i % 7) {
                                0 -> 38
                                1 -> 38
                                2 -> 120
                                3 -> 63
                                4 -> 103
                                5 -> 43
                                else -> 13
                            }))).toChar()
            i++
        }
        // Interning returns the JVM's canonical instance for an equal string.
        return String(chars).intern()
    }
}
