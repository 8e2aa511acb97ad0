/*
 * Builds the list and sign-out area of an account card. A top-level string table is decoded once,
 * when the file's class is initialized, and the composable reads entries 0, 2 and 4 from it for
 * translation and placeholder text. Each account other than the active one becomes a link that
 * hands that account to AccountCardAccountsContentClick. A final primary link always follows and
 * runs AccountCardSignOut.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import jewel.getUnit
import org.xnap.commons.i18n.I18n

// Encrypted string table: two segments of length-prefixed chunks, each XOR-decoded with its own key.
private val accountStrings: Array<String> = decodeAccountStrings()

/**
 * Fills the five slots in order. The first chunk of each segment has a length set directly: 26 for
 * the first segment and 32 for the second. Every later chunk is preceded by one character whose
 * code is its length. The chunk count across both segments must fit the array and fill it before
 * the cast.
 */
private fun decodeAccountStrings(): Array<String> {
    val strings = arrayOfNulls<String>(5)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 26
    var key = 105
    // Starts at -1 so the increment at the top of the loop lands on 0; on later passes the same
    // increment steps over the length character.
    var index = -1
    var lastSegment = false
    while (true) {
        index++
        strings[count++] = decodeAccountString(key, prepareAccountChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        // Any character left after a chunk is the next length; e.g. a code of 9 makes the next
        // substring 9 characters long.
        if (index < dataLength) {
            chunkLength = data[index].code
            continue
        }
        if (lastSegment) {
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
        // Switches to the second segment with its own key and first length, and marks it last so
        // the next time the data runs out the table is returned.
        data = ""
        dataLength = data.length
        chunkLength = 32
        key = 72
        index = -1
        lastSegment = true
    }
}

/**
 * Only one-character chunks get this extra XOR with 0x7a before the shared position-based XOR;
 * longer chunks pass through unchanged.
 */
private fun prepareAccountChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7a).toChar()
    }
    return chars
}

/**
 * XORs each character with key xor a mask chosen by position mod 7, so the pattern repeats every
 * seven characters; e.g. with key 105, position 8 takes mask 67 and XORs with 42. Interning lets
 * equal results share one instance.
 */
private fun decodeAccountString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 33
            1 -> 67
            2 -> 71
            3 -> 6
            4 -> 71
            5 -> 112
            else -> 122
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
internal fun ColumnScope.AccountCardAccountsContent(
    accounts: List<JetBrainsAccount>,
    i18n: I18n,
    activeAccount: JetBrainsAccount,
    statisticsManager: StatisticsManager,
    jba: JetBrainsAccountProvider,
) {
    // Matches by id, so the active account is dropped even when the list holds a different object
    // for it; if no other accounts remain, only the final link is shown.
    val otherAccounts = accounts.filter { it.id != activeAccount.id }
    otherAccounts.forEach { subAccount ->
        Link(
            i18n.tra(
                accountStrings[4],
                accountStrings[2] to subAccount.email
            ),
            modifier = Modifier.padding(bottom = getUnit(1)),
            onClick = AccountCardAccountsContentClick(statisticsManager, jba, subAccount),
            textStyle = MaterialTheme.typography.body2,
        )
    }
    Link(
        text = i18n.tr(accountStrings[0]),
        onClick = AccountCardSignOut(jba, statisticsManager),
        primary = true,
        textStyle = MaterialTheme.typography.body2,
    )
}
