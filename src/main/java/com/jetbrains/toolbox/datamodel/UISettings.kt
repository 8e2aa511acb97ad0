/*
 * Holds the UI settings that kotlinx.serialization reads and writes, each field with a default.
 * The hotkey defaults to an empty string and the language to EN. The theme and window-mode
 * defaults depend on the OS. The window-mode default also reads an environment variable whose name
 * and compared value come from a string table. The companion object builds that table by
 * xor-decoding chunks when the class loads.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OS
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UISettings(
    var hotkey: String = "",
    @SerialName("window_mode") var windowMode: Boolean = OS.isLinux || System.getenv(stringTable[5]).equals(
        stringTable[12],
        ignoreCase = true
    ),
    var theme: Theme = if (OS.isLinux) Theme.Light
    else Theme.System,
    var language: UILanguage = UILanguage.EN
) {
    companion object {
        // Encrypted string table, decoded once when the class is loaded.
        // Each data block holds length-prefixed chunks; every block has its own key.
        @Suppress("ConvertToStringTemplate", "EnumEntryName", "SpellCheckingInspection")
        private val stringTable: Array<String> = run {
            val table = arrayOfNulls<String>(19)
            var count = 0
            // Each Triple holds the data, the first chunk's length and the key, and count carries
            // over so the second block's strings follow the first's.
            for ((data, firstLength, key) in listOf(Triple("", 11, 57), Triple("", 4, 125))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decodeString(key, explodeChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    // The char after each chunk gives the length of the next chunk, and pos then
                    // steps past it.
                    length = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        @Suppress("FunctionName")
        @JvmStatic
        private fun decodeString(i: Int, cArr: CharArray): String {
            val length = cArr.size
            val i2 = i
            for (i3 in 0 until length) {
                // With key 57 at index 0, each char is xored with 57 xor 42, which is 19.
                cArr[i3] = ((cArr[i3].toInt() xor (i2 xor when (i3 % 7) {
                    0 -> 42
                    1 -> 99
                    2 -> 117
                    3 -> 91
                    4 -> 101
                    5 -> 6
                    else -> 124
                })).toChar())
            }
            // intern hands back the pooled instance for equal text.
            return String(cArr).intern()
        }

        @Suppress("FunctionName")
        @JvmStatic
        private fun explodeChars(str: String): CharArray {
            val charArray = str.toCharArray()
            // A single-char chunk gets an extra xor with 124
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].toInt() xor 124).toChar()
            }
            return charArray
        }
    }
}
