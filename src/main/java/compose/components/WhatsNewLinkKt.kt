/*
 * Renders clickable "what's new" links for an installed tool or for the app update, plus a view
 * that shows release notes as HTML. Each link records a usage counter, then opens the matching
 * screen through the navigator from the composition locals. The link labels are localized through
 * i18n keys read from `stringTable`, which is filled by one decoding pass when the file loads.
 */
@file:JvmName("WhatsNewLinkKt")

package compose.components

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.tra
import compose.jewel.SimpleHtmlView
import navigation.LocalNavigator
import navigation.Screen

// String constants are kept encoded in two packed blobs and decoded once when the file is loaded.
// Each chunk is prefixed by its length; the first blob starts with a length of 10, the second with 4.
private val stringTable: Array<String> = run {
    // Both blobs write into this one table in order, and `index` is never reset between them.
    val table = arrayOfNulls<String>(15)
    var index = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 10
    var offset = -1
    var key = 49
    var secondBlob = false
    while (true) {
        // Starting at -1 makes the first chunk begin at 0, and later passes step over the length
        // character just read; with a length of 10, the first chunk spans 0..9, its successor's
        // length sits at 10, and the next chunk starts at 11.
        offset++
        val chunk = blob.substring(offset, offset + chunkLength)
        table[index++] = decodeChunk(key, prepareChunk(chunk))
        offset += chunkLength
        // While data remains, the character at `offset` gives the next chunk's length as its char
        // code.
        if (offset < length) {
            chunkLength = blob[offset].code
            continue
        }
        // After the first blob runs out, the loop switches to the second blob with its own key and
        // first length, and stops once the second blob runs out.
        if (secondBlob) break
        blob = ""
        length = blob.length
        chunkLength = 4
        offset = -1
        key = 21
        secondBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

@Composable
fun WhatsNewInToolLink(
    tool: ApplicationManagerModelLocalEntryModel,
    sourceForFUS: FusEnums.UISource,
    ignoreAvailableUpdate: Boolean = false,
    distinguishBuilds: Boolean = false
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    val currentVersion = tool.feedItem
    // `newVersion` is null when updates are ignored or none exists, and then both the statistic
    // and the navigation fall back to the installed feed item.
    val newVersion =
        if (ignoreAvailableUpdate) null
        else tool.defaultUpdate?.let { ApplicationManagerModelRemoteFeedItem.fromFeedItem(it) }

    val text = when {
        newVersion == null -> i18n.tr(stringTable[0])
        // When the update keeps the same version number and `distinguishBuilds` is set, the label
        // shows the build instead; otherwise it shows the new version.
        currentVersion.version == newVersion.version && distinguishBuilds -> i18n.tra(
            stringTable[5],
            stringTable[12] to newVersion.build
        )

        else -> i18n.tra(stringTable[6], stringTable[2] to newVersion.version)
    }

    Link(
        text = text,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                source = sourceForFUS
                withTool(newVersion ?: currentVersion)
            }
            navigator.navigate(Screen.WhatsNewInTool(newVersion ?: currentVersion))
        },
        textStyle = MaterialTheme.typography.body2
    )
}

@Composable
fun WhatsNewInAppLink(availableUpdate: UpdateInfo) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    Link(
        text = i18n.tra(stringTable[9], stringTable[14] to availableUpdate.version),
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                // App links record their own version and always report settings as the source.
                withSelf(availableUpdate.version)
                source = FusEnums.UISource.TOOLBOX_SETTINGS
            }
            navigator.navigate(Screen.WhatsNewInApp(availableUpdate))
        },
        textStyle = MaterialTheme.typography.body2
    )
}

@Composable
fun WhatsNew(whatsNew: com.jetbrains.toolbox.datamodel.WhatsNew) {
    // A missing HTML body becomes an empty string rather than null.
    SimpleHtmlView(whatsNew.fullHtml.orEmpty())
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks get this extra XOR; longer chunks pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x51).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // The mask cycles through seven values by position; position 9 gives 9 % 7 = 2, so that
        // character is XORed with `key xor 38`.
        val mask = when (position % 7) {
            0 -> 57
            1 -> 27
            2 -> 38
            3 -> 19
            4 -> 79
            5 -> 56
            else -> 81
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
