package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import org.xnap.commons.i18n.I18n

// Encoded string table of the account card's actions, in the form of the card's other tables.
private val actionStrings: Array<String> = decodeActionStrings()

private fun decodeActionStrings(): Array<String> {
    val strings = arrayOfNulls<String>(1)
    var count = 0
    val data = ""
    val dataLength = data.length
    var chunkLength = 26
    var index = -1
    while (true) {
        index++
        strings[count++] = decodeActionString(105, prepareActionChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= dataLength) break
        chunkLength = data[index].code
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun prepareActionChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7a).toChar()
    }
    return chars
}

private fun decodeActionString(key: Int, chars: CharArray): String {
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

/** At the end of the account card's title row: the link that signs in with another account beside [account]. */
@Composable
internal fun RowScope.AccountCardActions(
    i18n: I18n,
    jba: JetBrainsAccountProvider,
    statisticsManager: StatisticsManager,
    account: JetBrainsAccount,
) {
    Link(
        text = i18n.tr(actionStrings[0]),
        onClick = {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE
            )
            jba.initiateLogin(manual = true)
        },
        textStyle = MaterialTheme.typography.body2,
    )
}
