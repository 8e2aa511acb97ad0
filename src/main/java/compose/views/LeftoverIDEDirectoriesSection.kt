/*
 * Shows leftover IDE directories from the disk-usage state, grouped by application, and wires up
 * their deletion. The section collects the current disk usage, groups the entries, merges each
 * group into one DirectoryInfo, and hands all of it, with several shared MutableStates, to
 * LeftoverIDEDirectoriesContent, whose returned composable runs at once. Per-application deletion
 * takes two steps: one function stores the application awaiting confirmation in
 * confirmDeleteState, the other logs a statistics event, launches removal and clears that state.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus.Counters.UI
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import java.time.Instant
import jewel.Button
import kotlinx.coroutines.launch

@Composable
fun LeftoverIDEDirectoriesSection() {
    val i18n = LocalI18n.current
    val diskUsageManager = LocalDiskUsage.current
    // Each new disk-usage value recomposes this section, so the groups and totals below are
    // rebuilt each time.
    val diskUsage by diskUsageManager.diskUsage.collectAsState()
    val infos = diskUsage.leftoverIDEDirectoryInfo
    val grouped = infos.groupBy { it.application }
    // The same state object reaches both the content and the Delete All button, so a value set by
    // the button is seen by the content.
    val confirmDeleteAllState = remember { mutableStateOf(false) }
    Column {
        // The empty-list flag is keyed on infos, so a new list resets it to isEmpty and drops
        // anything written into it before. confirmDeleteState holds the application awaiting
        // confirmation, null meaning none. Applications are ordered by Application.COMPARATOR, not
        // by map order, and the trailing () runs the composable this call returns.
        LeftoverIDEDirectoriesContent(
            i18n = i18n,
            confirmDeleteAllState = confirmDeleteAllState,
            noDirectoriesVisibleState = remember(infos) { mutableStateOf(infos.isEmpty()) },
            confirmDeleteState = remember { mutableStateOf(null) },
            groupedDirectoryInfos = grouped,
            statisticsManager = LocalStatisticsManager.current,
            diskUsageManager = diskUsageManager,
            leftoverIDEDirectoryInfos = infos,
            applications = grouped.keys.sortedWith(Application.COMPARATOR),
            combinedInfos = grouped.mapValues { (_, directories) -> combinedDirectoryInfo(directories) },
            osIntegrationManager = LocalOsIntegration.current,
            localScope = rememberCoroutineScope(),
        )()
        if (infos.isNotEmpty()) {
            // The button only raises the confirmation flag; nothing is deleted here.
            Button(i18n.tr("Delete All"), { confirmDeleteAllState.value = true })
        }
    }
}

/**
 * Entries without directoryInfo are skipped. Sizes are summed and dates take the latest, falling
 * back to Instant.EPOCH when none is known: sizes 10 and 30 plus one unknown entry give 40, and no
 * known entries give size 0.
 */
internal fun combinedDirectoryInfo(directories: List<LeftoverIDEDirectoryInfo>): DirectoryInfo {
    val known = directories.mapNotNull { it.directoryInfo }
    return DirectoryInfo(
        size = known.sumOf { it.size },
        lastModified = known.maxOfOrNull { it.lastModified } ?: Instant.EPOCH,
        lastAccessed = known.maxOfOrNull { it.lastAccessed } ?: Instant.EPOCH,
    )
}

/**
 * Builds the confirmed-delete action for one application: it logs a DELETE event that is not
 * marked all, with the given generator and the application's type and version, launches removal in
 * the disk-usage manager's scope, then clears the pending confirmation at once, without waiting
 * for the removal.
 */
internal fun deleteApplicationDirectories(
    statisticsManager: StatisticsManager,
    directories: List<LeftoverIDEDirectoryInfo>,
    diskUsageManager: ApplicationDiskUsage,
    application: Application,
    confirmDeleteState: MutableState<Application?>,
): (UIGenerator) -> Unit = { generator ->
    statisticsManager.logger.logVararg(UI.leftoverIDEDirectories) {
        action = UIAction.DELETE
        this.generator = generator
        all = false
        tool = application.applicationType
        version = application.version
    }
    diskUsageManager.launch { diskUsageManager.removeLeftoverIDEDirs(directories) }
    confirmDeleteState.value = null
}

/**
 * This overload only marks the application as awaiting confirmation; the actual deletion runs
 * through the overload above.
 */
internal fun deleteApplicationDirectories(
    application: Application,
    confirmDeleteState: MutableState<Application?>,
): () -> Unit = { confirmDeleteState.value = application }
