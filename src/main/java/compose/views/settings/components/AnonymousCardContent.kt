/*
 * Renders the two links of the card shown when no account is signed in. Their translation keys and
 * the second link's href come from a string table decoded once, when the file's class initializes.
 * The decoder follows the account card's scheme but has six slots and its own lengths, keys and
 * mask cycle. The first link calls run on a new AnonymousCardLoginAction, and the second carries
 * an href and reports through AnonymousCardSignUp.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import jewel.getUnit
import org.xnap.commons.i18n.I18n

// Encrypted string table: two segments of length-prefixed chunks, each XOR-decoded with its own key.
private val anonymousStrings: Array<String> = decodeAnonymousStrings()

/**
 * The segments start with lengths 17 and 35 and keys 74 and 10. Each later chunk's length is the
 * code of the character before it, and the function returns only after the second segment is used
 * up.
 */
private fun decodeAnonymousStrings(): Array<String> {
    val strings = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 17
    var key = 74
    var index = -1
    var lastSegment = false
    while (true) {
        index++
        strings[count++] = decodeAnonymousString(key, prepareAnonymousChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
            chunkLength = data[index].code
            continue
        }
        if (lastSegment) {
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
        data = ""
        dataLength = data.length
        chunkLength = 35
        key = 10
        index = -1
        lastSegment = true
    }
}

private fun prepareAnonymousChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks get this extra XOR with 0x4c.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4c).toChar()
    }
    return chars
}

/**
 * Uses its own seven-step mask cycle; e.g. with key 10, position 3 takes mask 115 and XORs with
 * 121.
 */
private fun decodeAnonymousString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 33
            1 -> 91
            2 -> 106
            3 -> 115
            4 -> 66
            5 -> 38
            else -> 76
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
internal fun RowScope.AnonymousCardContent(i18n: I18n, jba: JetBrainsAccountProvider, statisticsManager: StatisticsManager) {
    Link(
        text = i18n.tr(anonymousStrings[3]),
        onClick = AnonymousCardLoginAction(statisticsManager, jba)::run,
        primary = true,
        textStyle = MaterialTheme.typography.body2,
    )

    // Keeps 2.5 spacing units between the two links in the row.
    Spacer(Modifier.width(getUnit(2.5)))

    Link(
        text = i18n.tr(anonymousStrings[1]),
        href = anonymousStrings[4],
        onClick = AnonymousCardSignUp(statisticsManager),
        textStyle = MaterialTheme.typography.body2,
    )
}
