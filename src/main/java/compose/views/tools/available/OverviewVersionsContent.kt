/*
 * Shows the versions grid for the tool, wiring its install callback to a logger that records
 * installs from this tab.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.ToolVersionsGrid

@Composable
fun OverviewVersionsContent(
    tool: ApplicationManagerModelRemoteEntryModel,
    statisticsManager: StatisticsManager
) {
    // The grid calls this with the chosen version and input generator.
    val onInstall = OverviewVersionsLogger(statisticsManager)
    ToolVersionsGrid(
        tool,
        onInstall
    )
}
