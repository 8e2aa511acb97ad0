/*
 * Shows a single Text whose string is XOR-decoded and interned once when the object initializes,
 * after first calling XmlUtilExa().
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object KitchenSinkText33 {

    // Declared first so it is set before the text below is decoded.
    private val xorTable = intArrayOf(32, 69, 37, 121, 74, 72, 2)

    @Composable
    fun invoke() {
        XmlUtilExa()
        Text(text)
    }

    private val text = run {
            val rawData = ""
        // With key 0x31, index 0 is decoded with 49 xor 32 = 17.
        xorDecode(0x31, rawData.toCharsPadded())
    }

private fun String.toCharsPadded(minLength: Int = 2): CharArray {
    val chars = toCharArray()
    if (chars.size < minLength) {
        // This only runs for a one-character string, using the 2 that also ends xorTable.
        chars[0] = (chars[0].code xor 2).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor xorTable[i % xorTable.size])).toChar()
    }
    return String(chars).intern()
}
}
