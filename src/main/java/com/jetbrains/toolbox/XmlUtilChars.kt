/*
 * Exposes a string as a lazy sequence of its chars. When the object is initialised, it also
 * decodes one private value into argName with the same two steps: decodeChars, then a per-position
 * XOR in decodeString.
 */
package com.jetbrains.toolbox

object XmlUtilChars : (String) -> Sequence<Char> {
    private val argName = decodeString(113, decodeChars(""))
    
    override fun invoke(str: String): Sequence<Char> {
        return str.asSequence()
    }
    
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        when (chars.size < 2) {
            true -> chars[0] = (chars[0].code xor 115).toChar()
            false -> {}
        }
        return chars
    }
    
    private fun decodeString(pIdx: Int, chars: CharArray): String {
        val size = chars.size
        val idx = pIdx
        var i = 0
        while (i < size) {
            // The constants repeat every seven chars. With pIdx 113, position 0 uses 113 xor 43 =
            // 90.
            chars[i] = (chars[i].code xor ((idx xor when (i % 7) {
                                0 -> 43
                                1 -> 106
                                2 -> 52
                                3 -> 109
                                4 -> 85
                                5 -> 45
                                else -> 115
                            }))).toChar()
            i++
        }
        return String(chars).intern()
    }
}
