/*
 * Shows the leftover IDE directories grouped by application, with a confirmation dialog for one
 * application's directories and another for deleting all of them. The caller owns the MutableState
 * objects, and invoke reads them on every recomposition. A true noDirectoriesVisibleState replaces
 * the whole view with a single message. A non-null confirmDeleteState opens that application's
 * dialog, and a true confirmDeleteAllState opens the global one. Each application's header shows
 * its combined size, its last-modified time when known, and a delete button. Each directory path
 * below it is a link that logs a usage event and opens the path in the file manager. All visible
 * text is looked up in a companion string table built once and passed through I18n.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsManager

import com.jetbrains.toolbox.fus.Fus.Counters.UI
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import compose.components.Dialog
import compose.components.Link
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea

import java.time.Instant

import jewel.Button
import jewel.unit

import kotlinx.coroutines.CoroutineScope

import org.xnap.commons.i18n.I18n

import unnamed.humanizedRelativeTime

/**
 * Holds no mutable state of its own, so writes to the passed MutableState objects from buttons or
 * dialogs drive recomposition. groupedDirectoryInfos and combinedInfos are keyed by the
 * Application values listed in applications.
 */
internal class LeftoverIDEDirectoriesContent(
    private val i18n: I18n,
    private val confirmDeleteAllState: MutableState<Boolean>,
    private val noDirectoriesVisibleState: MutableState<Boolean>,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>,
    private val groupedDirectoryInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, List<LeftoverIDEDirectoryInfo>>,
    private val statisticsManager: StatisticsManager,
    private val diskUsageManager: ApplicationDiskUsage,
    private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
    private val applications: List<LeftoverIDEDirectoryInfo.Companion.Application>,
    private val combinedInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, DirectoryInfo>,
    private val osIntegrationManager: OSIntegrationManager,
    private val localScope: CoroutineScope
) {
    /**
     * The operator lets callers compose an instance by writing instance(). The early return for
     * the empty message means no dialogs are drawn then. Otherwise both dialogs and the list can
     * appear in the same pass.
     */
    @Composable
    operator fun invoke() {
        if (noDirectoriesVisibleState.value) {
            NoDirectoriesMessage()
            return
        }

        // The dialog only appears while groupedDirectoryInfos still holds a non-empty list for the
        // selected application. A null or empty list leaves the state set but draws nothing.
        confirmDeleteState.value?.let { application ->
            val infos = groupedDirectoryInfos[application]
            if (!infos.isNullOrEmpty()) {
                // trn picks the singular or plural template from infos.size, for example 3
                // directories selects the plural one. tra then fills in the application's full
                // name from the given pair.
                Dialog(
                    title = i18n.tra(
                        i18n.trn(
                            strings[11],
                            strings[19],
                            infos.size.toLong(),
                        ),
                        strings[16] to application.fullName,
                    ),
                    description = i18n.tr(strings[22]),
                    onAction = deleteApplicationDirectories(
                        statisticsManager = statisticsManager,
                        directories = infos,
                        diskUsageManager = diskUsageManager,
                        application = application,
                        confirmDeleteState = confirmDeleteState
                    ),
                    buttonText = i18n.tr(strings[25]),
                    onCancel = ConfirmDeleteLambda(application, confirmDeleteState),
                    onCancelText = i18n.tr(strings[0])
                )
            }
        }

        if (confirmDeleteAllState.value) {
            // remember keyed on confirmDeleteAllState reuses one cancel lambda across
            // recompositions as long as the same state object is passed in.
            Dialog(
                title = i18n.tr(strings[5]),
                description = i18n.tr(strings[27]),
                onAction = DeleteAllLeftoverDirsLambda(
                    statisticsManager = statisticsManager,
                    leftoverIDEDirectoryInfos = leftoverIDEDirectoryInfos,
                    diskUsageManager = diskUsageManager,
                    confirmDeleteAllState = confirmDeleteAllState
                ),
                buttonText = i18n.tr(strings[29]),
                onCancel = remember(confirmDeleteAllState) { CancelDeleteAllLambda(confirmDeleteAllState) },
                onCancelText = i18n.tr(strings[14])
            )
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            // Rows follow the order of the applications list, not the map's order.
            applications.forEachIndexed { index, application ->
                val infos = groupedDirectoryInfos[application].orEmpty()
                if (infos.isEmpty()) return@forEachIndexed
                // An application is silently skipped if it has no directories or no combined info
                // entry.
                val combinedInfo = combinedInfos[application] ?: return@forEachIndexed

                // The spacer test uses the index in applications, so a visible header still gets a
                // leading spacer when every application before it was skipped.
                if (index > 0) {
                    Spacer(modifier = Modifier.height(2.unit))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives the name and size block all remaining width, which pushes
                    // the delete button to the end of the row. alignByBaseline on both inner rows
                    // lines them up on their first text baseline.
                    Row(
                        modifier = Modifier.weight(1f).alignByBaseline(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column {
                            Text(
                                text = application.fullName,
                                style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                            )

                            Spacer(modifier = Modifier.height(0.75.unit))
                            Row(verticalAlignment = Alignment.Top) {
                                SecondaryText(
                                    text = humanFileSize(combinedInfo.size, 1),
                                    style = MaterialTheme.typography.body2
                                )

                                // Instant.EPOCH is treated as an unknown modification time, so
                                // only the size is shown.
                                if (combinedInfo.lastModified != Instant.EPOCH) {
                                    Spacer(modifier = Modifier.width(1.unit))
                                    // The time is converted to epoch milliseconds before being
                                    // turned into a relative phrase.
                                    SecondaryText(
                                        text = i18n.tra(
                                            strings[23],
                                            strings[18] to combinedInfo.lastModified.toEpochMilli().humanizedRelativeTime()
                                        ),
                                        style = MaterialTheme.typography.body2
                                    )
                                }
                            }
                        }
                    }

                    Row(
                        modifier = Modifier
                            .padding(start = 0.5.unit)
                            .alignByBaseline(),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This button calls deleteApplicationDirectories with only the application
                        // and confirmDeleteState. The dialog's action passes the statistics and
                        // disk usage managers and the directory list as well.
                        Button(
                            text = i18n.tr(strings[32]),
                            onClick = deleteApplicationDirectories(
                                application = application,
                                confirmDeleteState = confirmDeleteState
                            ),
                            compact = true
                        )
                    }
                }

                // Each directory gets its own row under the application header, separated by a
                // 0.75 unit gap.
                infos.forEach { directoryInfo ->
                    Spacer(modifier = Modifier.height(0.75.unit))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The tooltip text includes the file manager name reported by
                        // osIntegrationManager, while the content is the clickable path.
                        TooltipArea(
                            content = {
                                directoryTooltip(
                                    directoryInfo = directoryInfo,
                                    statisticsManager = statisticsManager,
                                    localScope = localScope,
                                    osIntegrationManager = osIntegrationManager
                                )
                            },
                            tooltipText = i18n.tra(
                                strings[3],
                                strings[30] to osIntegrationManager.getFileManagerName()
                            )
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun NoDirectoriesMessage() {
        // Drawn on its own, in place of the dialogs and the list.
        SecondaryText(i18n.tr(strings[1]))
    }

    // A directory's path: a link that logs the click and shows the directory in the file manager.
    @Composable
    private fun directoryTooltip(
        directoryInfo: LeftoverIDEDirectoryInfo,
        statisticsManager: StatisticsManager,
        localScope: CoroutineScope,
        osIntegrationManager: OSIntegrationManager,
    ) {
        // Logging runs synchronously in the click handler. Opening the path is launched on
        // localScope with Dispatchers.IO so the file-manager call stays off the UI thread, and
        // cancelling localScope cancels a pending open.
        Link(directoryInfo.directory.absolutePath, onClick = {
            statisticsManager.logger.logVararg(UI.leftoverIDEDirectories) {
                action = UIAction.SHOW
                generator = UIGenerator.MOUSE
            }
            localScope.launch(Dispatchers.IO) { osIntegrationManager.openPath(directoryInfo.directory.absolutePath) }
        })
    }

    private companion object {
        // XOR-encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * The suppression covers the final cast from the nullable array built by arrayOfNulls to
         * Array<String>.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The table has 33 slots, and count advances once per decoded chunk across both
            // passes.
            val table = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 6
            var position = -1
            var key = 33
            var lastPart = false
            while (true) {
                // Starting position at -1 makes the first chunk begin at index 0 with the preset
                // length. On later rounds the increment steps past the length character read at
                // the end of the previous chunk.
                position++
                table[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // The character right after a chunk holds the next chunk's length as its char
                    // code.
                    chunkLength = data[position].code
                    continue
                }
                // lastPart is false during the first pass, so running out of data switches to the
                // second block with its own key and first chunk length. Running out again returns
                // the filled table.
                if (lastPart) {
                    return table as Array<String>
                }
                data = ""
                length = data.length
                chunkLength = 0x1c
                position = -1
                key = 5
                lastPart = true
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk has its single character XORed with 0x26 before the
            // regular per-index mask is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters, and indexes 0 and 6 of each cycle share the
                // same value.
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 105
                    2 -> 27
                    3 -> 67
                    4 -> 116
                    5 -> 18
                    else -> 38
                }
                // Each character is XORed with the key combined with the position mask, so the
                // same chunk decodes differently under the two keys.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical pooled instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }
}
