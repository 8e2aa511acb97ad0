/*
 * Shows a confirmation dialog for uninstalling a tool, with its texts taken by index from a string
 * table decoded once at load. decodeStrings splits the data into chunks, and toChars and decode
 * unmask each one. Confirming starts the uninstall, logs a usage counter and calls onConfirm;
 * cancelling logs the same counter with a cancel action and calls onCancel.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

// Encoded string table: two segments of length-prefixed chunks, each decoded with its own key.
private val strings: Array<String> = decodeStrings()

private fun decodeStrings(): Array<String> {
    // Slots fill in chunk order, so the indexes the dialog uses depend on that order.
    val result = arrayOfNulls<String>(14)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 28
    var index = -1
    var key = 59
    var lastSegment = false
    while (true) {
        // The index starts one before a chunk so the loop can step over that chunk's length
        // character.
        index++
        result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
            // The character after a chunk gives the next chunk's length; at the segment's end the
            // second segment takes over with its own key, and the loop stops after it.
            chunkLength = data[index].code
            continue
        }
        if (lastSegment) {
            break
        }
        data = ""
        dataLength = data.length
        chunkLength = 36
        index = -1
        key = 26
        lastSegment = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        // Chunks shorter than two characters get an extra xor with 0x11.
        chars[0] = (chars[0].code xor 0x11).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven characters and is xored with the key; for key 59 at
        // position 8, 8 % 7 = 1 gives mask 15, so 59 xor 15 = 52.
        val mask = when (i % 7) {
            0 -> 35
            1 -> 15
            2 -> 16
            3 -> 1
            4 -> 81
            5 -> 16
            else -> 17
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
fun UninstallToolDialog(
    info: ToolUninstallInfo? = null,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    val applicationManager: ApplicationManager = LocalApplicationManager.current
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val i18n: I18n = LocalI18n.current

    // A null info shows nothing.
    info?.let {
        // info.remove selects between two sets of title, description and button texts.
        val title = if (info.remove) {
            i18n.tr(strings[5])
        } else {
            i18n.tr(strings[1])
        }
        val description = if (info.remove) {
            i18n.tr(strings[12], info.name)
        } else {
            i18n.tr(strings[9], info.name)
        }

        val checkboxTitle = if (info.remove) {
            i18n.tr(strings[11])
        } else {
            i18n.tr(strings[7])
        }
        val cancelTitle = i18n.tr(strings[10])

        Dialog(
            title = title,
            description = description,
            onAction = {
                applicationManager.launch {
                    // The uninstall runs in a coroutine, so logging and onConfirm happen without
                    // waiting for it to finish.
                    applicationManager.uninstallApplication(info.applicationType, info.channelId)
                }
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    info.eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onConfirm()
            },
            buttonText = checkboxTitle,
            onCancelText = cancelTitle,
            onCancel = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    info.eventGenerator,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION
                )
                onCancel()
            }
        )
    }
}
