/*
 * Builds a settings card showing Build.version with a copy button that appears on hover, an icon,
 * a button that logs a UI event and opens the log file, and a what's-new link. Its text comes from
 * three private string tables. decodeStrings builds each table once, when the file loads, by
 * splitting every encoded part into chunks and passing each chunk through unmask and then
 * unscramble. The pointer Enter/Exit handlers on the card set a remembered hover flag, and
 * FadeInOut reads that flag.
 */
package compose.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.res.painterResource
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import components.COPY_BUTTON_SIZE
import components.CopyToClipboardButton
import compose.components.WhatsNewInAppLink
import compose.components.decorations.FadeInOut
import compose.components.decorations.SecondaryText
import compose.components.layout.Card
import compose.components.layout.DefaultItemContentPadding
import jewel.Button
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// One encoded block of the string tables below: the blob, the length of its first chunk and its seed
private class EncodedPart(val blob: String, val firstLength: Int, val seed: Int)

/**
 * Only a one-character chunk has its character XORed with flip; a longer chunk comes back
 * unchanged as a char array.
 */
private fun unmask(s: String, flip: Int): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor flip).toChar()
    }
    return cs
}

private fun unscramble(seed: Int, cs: CharArray, keys: IntArray): String {
    for (i in cs.indices) {
        // Each character is XORed with seed xor keys[i % 7], so the key cycles every seven
        // characters; for example, index 9 uses keys[2].
        cs[i] = (cs[i].code xor (seed xor keys[i % 7])).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(cs).intern()
}

// Each chunk is prefixed by the length of the following one
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(count: Int, flip: Int, keys: IntArray, vararg parts: EncodedPart): Array<String> {
    // count must equal the total number of chunks across all parts, because next fills the slots
    // in order and the final cast assumes that no slot is still null.
    val result = arrayOfNulls<String>(count)
    var next = 0
    for (part in parts) {
        var length = part.firstLength
        // Starting at -1 puts the first chunk at 0, and each later increment steps past the length
        // character. With firstLength 7, the first chunk is characters 0 to 6, character 7 gives
        // the next length, and that chunk starts at 8.
        var offset = -1
        while (true) {
            offset++
            result[next++] = unscramble(part.seed, unmask(part.blob.substring(offset, offset + length), flip), keys)
            offset += length
            if (offset >= part.blob.length) break
            length = part.blob[offset].code
        }
    }
    return result as Array<String>
}

/**
 * AppCard passes index 2 as the first argument to Card.
 */
private val cardStrings: Array<String> = decodeStrings(
    8, 0x36, intArrayOf(93, 35, 59, 23, 22, 70, 54),
    EncodedPart("", 7, 31),
    EncodedPart("", 28, 105)
)

/**
 * Index 3 names the painter resource for the icon, and tra receives index 0 together with the pair
 * made from indices 2 and 1.
 */
private val iconStrings: Array<String> = decodeStrings(
    4, 0x37, intArrayOf(127, 67, 91, 125, 18, 105, 55),
    EncodedPart("", 16, 44),
    EncodedPart("", 7, 27)
)

private val actionStrings: Array<String> = decodeStrings(
    3, 0xf, intArrayOf(93, 38, 123, 28, 114, 115, 15),
    EncodedPart("", 10, 104)
)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AppCard(updates: UpdateInfo, contentPadding: PaddingValues = DefaultItemContentPadding) {
    val osIntegration = LocalOsIntegration.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Remembered across recompositions, set only by the pointer handlers below and read by
    // FadeInOut.
    var hoverState by remember { mutableStateOf(false) }
    val hovered: Modifier = Modifier
        .onPointerEvent(PointerEventType.Enter) { hoverState = true }
        .onPointerEvent(PointerEventType.Exit) { hoverState = false } // Detects hover

    Card(
        cardStrings[2],
        {
            Row(
                modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SecondaryText(Build.version)
                Spacer(Modifier.width(0.5.unit))
                // The copy button is visible only while the pointer is over the card.
                FadeInOut(hoverState) {
                    CopyToClipboardButton(Build.version)
                }
            }
        },
        hovered,
        contentPadding,
        {
            Image(
                painterResource(iconStrings[3]),
                i18n.tra(iconStrings[0], iconStrings[2] to iconStrings[1])
            )
        },
        {
            Button(i18n.tr(actionStrings[2]), {
                statisticsManager.logUIEvent(AppCardLogSettings)
                // openLogFile is a suspend function, so it is launched in GlobalScope instead of
                // being called in the click handler; the UI event is logged first.
                GlobalScope.launch { openLogFile(osIntegration) }
            })
        },
        content = {
            if (updates.updateAvailable && updates.whats_new != null) {
                WhatsNewInAppLink(updates)
            }
        }
    )
}
