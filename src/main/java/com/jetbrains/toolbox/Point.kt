/*
 * Holds an integer 2D point whose toString is built from two text pieces. Those pieces are decoded
 * once, when the companion is first used, by splitting a packed table into length-prefixed chunks
 * and XORing each character with a position-dependent key.
 */
package com.jetbrains.toolbox

data class Point(val x: Int, val y: Int) {
    companion object {
        // Decoded once from the packed table; each entry is prefixed by its length
        private val decodedStrings: Array<String?> = run {
            val ss = arrayOfNulls<String>(2)
            var i = 0
            val s = ""
            val length = s.length
            var c = 4
            var i1 = -1
            // Each pass decodes the c characters after the current index, then reads the next
            // chunk length from the character that follows, stopping once the index reaches the
            // table's end.
            while (true) {
                i1++
                ss[i++] = decryptString(94, prepareChars(s.substring(i1, i1 + c)))
                i1 += c
                if (i1 >= length)
                    break
                c = s[i1].code
            }
            ss
        }
        val Zero = Point(0, 0)
        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2)
                // One-character chunks get an extra XOR on their only character before the main
                // decode.
                cs[0] = (cs[0].code xor 80).toChar()
            return cs
        }
        private fun decryptString(i: Int, cs : CharArray) : String {
            var length = cs.size
            var i2 = 0
            var i3 = i
            var c: Char
            while (length > i2) {
                c = cs[i2]
                // The key cycles every seven positions, so position 8 uses the same entry as
                // position 1.
                val i4 = when(i2 % 7) {
                    0 -> 53
                    1 -> 72
                    2 -> 17
                    3 -> 54
                    4 -> 81
                    5 -> 34
                    else -> 80
                }
                cs[i2] = (c.code xor (i3 xor i4)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }

    override fun toString(): String {
        // Entry 1 goes before x and entry 0 goes between x and y.
        return decodedStrings[1] + x + decodedStrings[0] + y
    }
}
