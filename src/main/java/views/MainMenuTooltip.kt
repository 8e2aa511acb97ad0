/*
 * Renders the settings icon inside a tooltip area. Both the tooltip text and the icon description
 * are resolved through i18n.tra from a first string plus one key-value pair, taken from two lazily
 * built string tables. Each table decodes length-prefixed pieces, XORing every char with a
 * position-cycled key combined with a per-table offset.
 */
package views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.tra
import compose.jewel.TooltipArea
import jewel.Icon
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.settings
import org.xnap.commons.i18n.I18n

/**
 * Callable composable holder. The I18n given at construction resolves both texts each time invoke
 * runs.
 */
class MainMenuTooltip(private val i18n: I18n) {

    @Composable
    operator fun invoke() {
        val strings = TooltipStrings.strings
        // Entry 2 is passed first and entries 0 and 1 form the pair, so the tooltip text depends
        // on this table's order.
        TooltipArea(i18n.tra(strings[2], strings[0] to strings[1])) {
            val iconStrings = IconStrings.strings
            // The icon table is read in a different order: entry 0 first, then the pair is entry 2
            // to entry 1. The two numbers are converted through getUnit.
            Icon(
                Icon.settings,
                i18n.tra(iconStrings[0], iconStrings[2] to iconStrings[1]),
                2.25.getUnit(),
                3.getUnit(),
            )
        }
    }
}

private object TooltipStrings {
    /**
     * Built on first read without locking; later reads return the same array.
     */
    val strings by lazy(LazyThreadSafetyMode.NONE) { build() }

    fun build(): Array<String> {
        val interned = mutableListOf<String>()
        val data = ""
        var length = '\u0007'.code
        var start = 0
        // Each entry is prefixed by its length; the first length is given separately.
        while (true) {
            // Offset 84 with a first length of 7, so in decodeString position 0 uses 84 xor 87 =
            // 3.
            interned.add(data.substring(start, start + length).decodeString(84))
            start += length
            if (start >= data.length) {
                break
            }
            length = data[start].code
            start++
        }
        return interned.toTypedArray()
    }

    private fun String.decodeString(offset: Int): String {
        val chars = this.toCharArray()
        // single characters carry an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return String(CharArray(chars.size) {
            val char = chars[it].code
            val operation = when(it%7) {
                0 -> 87
                1 -> 34
                2 -> 78
                3 -> 30
                4 -> 8
                5 -> 78
                else -> 7
            }
            (char xor (offset xor operation)).toChar()
        }).intern()
    }
}

/**
 * Same scheme as TooltipStrings with a different key cycle, single-char mask and offset.
 */
private object IconStrings {
    val strings by lazy(LazyThreadSafetyMode.NONE) { build() }

    fun build(): Array<String> {
        val interned = mutableListOf<String>()
        val data = ""
        var length = '\u0010'.code
        var start = 0
        // Each entry is prefixed by its length; the first length is given separately.
        while (true) {
            // Offset 38 with a first length of 16, so position 0 uses 38 xor 110 = 72.
            interned.add(data.substring(start, start + length).decodeString(38))
            start += length
            if (start >= data.length) {
                break
            }
            length = data[start].code
            start++
        }
        return interned.toTypedArray()
    }

    private fun String.decodeString(offset: Int): String {
        val chars = this.toCharArray()
        // single characters carry an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x63).toChar()
        }
        return String(CharArray(chars.size) {
            val char = chars[it].code
            val operation = when(it%7) {
                0 -> 110
                1 -> 26
                2 -> 60
                3 -> 107
                4 -> 15
                5 -> 31
                else -> 99
            }
            (char xor (offset xor operation)).toChar()
        }).intern()
    }
}
