/*
 * Shows a single Text whose string is XOR-decoded once when the object initializes. XmlUtilExa()
 * is called before Text is emitted.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object KitchenSinkText30 {

    // Declared first so it is set before the text below is decoded.
    private val xorTable = intArrayOf(107, 65, 110, 2, 67, 93, 108)

    @Composable
    fun invoke() {
        XmlUtilExa()
        Text(text)
    }

    private val text = run {
            val rawData = ""
        // With key 0x3f, index 0 is decoded with 63 xor 107 = 84.
        xorDecode(0x3f, rawData.toCharsPadded())
    }

private fun String.toCharsPadded(minLength: Int = 2): CharArray {
    val chars = toCharArray()
    if (chars.size < minLength) {
        // This only runs for a one-character string. The 108 matches xorTable's last entry.
        chars[0] = (chars[0].code xor 108).toChar()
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
