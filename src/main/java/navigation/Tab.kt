/*
 * Gives each Tab a translated title by passing its enum name through the current I18n. It also
 * decodes a table of strings at load time. Some of those strings are referenced only from a
 * function that is never called, so that gettext extraction can see them.
 */
package navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.i18n.i18n

private val strings: Array<String> = decodeStrings()

/**
 * The enum constant's name is itself the translation key, so renaming a constant changes which
 * translation is looked up.
 */
val Tab.title: String
    @Composable get() {
        val i18n = LocalI18n.current
        return i18n.tr(name)
    }

// Keeps the tab names visible to gettext string extraction
@Suppress("unused")
private fun __for_gettext() {
    i18n.tr(strings[0])
    i18n.tr(strings[1])
    i18n.tr(strings[3])
}

// String constants are kept as two blobs of length-prefixed, XOR-encoded segments
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    // Six slots are filled by two blobs. decodeBlob returns the next free index, so the second
    // blob continues where the first ended.
    val result = arrayOfNulls<String>(6)
    val next = decodeBlob("", 5, 49, result, 0)
    decodeBlob("", 13, 66, result, next)
    return result as Array<String>
}

// Each segment after the first is preceded by a char holding its length
private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
        // Decodes one segment. After it, the loop either stops at the end of the blob or reads the
        // next char as the following segment's length and steps past that char.
        into[count++] = decodeString(key, decodeChars(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) return count
        length = blob[index].code
        index++
    }
}

private fun decodeChars(s: String): CharArray {
    val chars = s.toCharArray()
    // A one-char segment gets an extra XOR with 0x48 first.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 17
            1 -> 119
            2 -> 27
            3 -> 26
            4 -> 118
            5 -> 39
            else -> 72
        }
        // Each char is XORed with key xor a mask chosen by its position modulo 7.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
