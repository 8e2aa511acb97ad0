/*
 * Renders one row for each non-null version of a remote entry model and marks builds listed in
 * installedBuilds with a check. Clicking a row that is not installed launches its install in the
 * composition's coroutine scope and then reports it through onInstall. Clicking an installed row
 * opens that row's dropdown, whose Open item activates the matching local entry and whose Install
 * Again item installs the same build again. Both menu items log a statistics event first. One
 * shared menuBuild value controls which row's menu is open.
 */
package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import compose.components.decorations.SecondaryText
import compose.components.layout.DefaultItemContentPadding
import jewel.unit
import kotlinx.coroutines.launch

// No-op default callback for the versions grid.
internal object ToolVersionsGridCallback : (RemoteFeedItem, UIGenerator) -> Unit {
    override fun invoke(item: RemoteFeedItem, gen: UIGenerator) = Unit
}

private const val INSTALLED_MARK = "\u2713"

@Composable
fun ToolVersionsGrid(
    model: ApplicationManagerModelRemoteEntryModel,
    onInstall: (RemoteFeedItem, UIGenerator) -> Unit = ToolVersionsGridCallback,
) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Collected as state, so the Open item looks up the latest application state when clicked, and
    // the grid recomposes when that state changes.
    val tools by applicationManager.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the build of the row whose menu is open, or null when no menu is open.
    var menuBuild by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth()) {
        // Null versions are skipped, and rows keep the model's order.
        model.versions.filterNotNull().forEach { version ->
            val installed = version.build in model.installedBuilds
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        if (installed) {
                            menuBuild = version.build
                        } else {
                            // launch returns at once, so onInstall on the next line runs without
                            // waiting for the install to finish or fail.
                            scope.launch { GridMenuInstallVersion.install(applicationManager, version) }
                            onInstall(version, UIGenerator.MOUSE)
                        }
                    }
                    .padding(DefaultItemContentPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f makes this column take the leftover width, which pushes the release
                // date and the mark to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(version.version)
                    SecondaryText(version.build)
                }
                SecondaryText(version.released, Modifier.padding(horizontal = 1.unit))
                // The fixed width keeps this column aligned whether it shows the mark or the empty
                // string.
                Text(if (installed) INSTALLED_MARK else "", Modifier.width(2.unit))
                // The menu is expanded only on the row whose build equals menuBuild, and
                // dismissing it sets menuBuild back to null.
                DropdownMenu(menuBuild == version.build, onDismissRequest = { menuBuild = null }) {
                    DropdownMenuItem(onClick = {
                        menuBuild = null
                        statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools, GridMenuOpenVersion(version))
                        val local = tools.matchLocalEntry(model, version.build)
                        if (local != null) {
                            // If matchLocalEntry returns null, Open only logs the event and closes
                            // the menu.
                            applicationManager.launch { applicationManager.activateApplication(local.feedItem.applicationType, local.channelId, null) }
                        }
                    }) { Text(i18n.tr("Open")) }
                    // Install Again clears menuBuild, logs an event built from the converted feed
                    // item, and then installs the same type and build even though it is already
                    // installed.
                    DropdownMenuItem(onClick = {
                        menuBuild = null
                        statisticsManager.logger.logVararg(
                            Fus.Counters.UI.installedTools,
                            GridMenuInstallOtherVersion(ApplicationManagerModelRemoteFeedItem.fromFeedItem(version)),
                        )
                        scope.launch { GridItemInstallApplication.install(applicationManager, version.applicationType, version.build) }
                    }) { Text(i18n.tr("Install Again")) }
                }
            }
            // Each row, including the last one, is followed by a divider.
            Divider()
        }
    }
}
