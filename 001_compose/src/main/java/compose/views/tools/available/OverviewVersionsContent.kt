package compose.views.tools.available

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.views.tools.available.components.ToolVersions

@Composable
fun OverviewVersionsContent(
    tool: ApplicationManagerModelRemoteEntryModel,
    statisticsManager: StatisticsManager
) {
    val onInstall = OverviewVersionsLogger(statisticsManager)
    ToolVersions(
        tool,
        onInstall
    )
}
