package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import compose.navigation.Navigator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import org.xnap.commons.i18n.I18n

private val strings: Array<String> = decodeStrings()

val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf { error(LocalNavigatorFallback.message) }

@Composable
fun Navigator.getBackLabel(): String {
    val i18n: I18n = LocalI18n.current
    val previous = previousScreen.value
    // Coming back to the main screen is labelled with the main page tab's name
    return if (previous == Screen.Main) i18n.tr(mainPageTab.name)
    // coming back to a tool's settings with the tool's name
    else if (previous is Screen.InstalledToolSettings) {
        val model by LocalApplicationManager.current.state.collectAsState()
        InstalledToolSettingsTitleName(model.local + model.auto + model.manual, previous)()
    }
    // otherwise the previous screen's own title is used, with a translated default when it has none
    else previous?.title ?: i18n.tr(strings[2])
}

// String constants are kept as two blobs of length-prefixed, XOR-encoded segments
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(5)
    val next = decodeBlob("", 15, 123, result, 0)
    decodeBlob("", 28, 96, result, next)
    return result as Array<String>
}

// Each segment after the first is preceded by a char holding its length
private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
        into[count++] = decodeString(key, decodeChars(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) return count
        length = blob[index].code
        index++
    }
}

private fun decodeChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7c).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 59
            1 -> 123
            2 -> 65
            3 -> 64
            4 -> 105
            5 -> 111
            else -> 124
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private object LocalNavigatorFallback {
    val message: String = decodeString(100, decodeChars(""))

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 85
                1 -> 20
                2 -> 2
                3 -> 36
                4 -> 107
                5 -> 116
                else -> 87
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
