/*
 * Shows the overview screen for one remote tool: a two-tab view with an install footer, plus a
 * one-time freshness update. The managers and i18n come from composition locals. The selected tab
 * index is saved state, shared with the tabs and the footer condition. The footer appears only on
 * tab 0, and only while the hide flag is false.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager

import components.layout.View

import compose.views.tools.available.components.ToolInstallFooter

import jewel.unit

@Composable
fun Overview(tool: ApplicationManagerModelRemoteEntryModel) {
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The key joins applicationType and name, so each tool remembers its own tab across
    // recreation; it starts at 0, the first tab.
    val selectedTab = rememberSaveable("${tool.feedItem.applicationType}${tool.feedItem.name}") {
        mutableStateOf(0)
    }

    // collectAsState makes this recompose whenever the manager state changes; matchLocalEntry can
    // give null, which makes progress null too.
    val localTool =
        applicationManager.state.collectAsState().value.matchLocalEntry(tool)
    val progress = localTool?.progress
    // The flag is recomputed only when progress changes. Example: progress null and
    // installedBuilds containing the feed build gives true, which hides the footer.
    val hideFooter = remember(progress) {
        mutableStateOf(progress == null && tool.installedBuilds.contains(tool.feedItem.build))
    }

    View(
        showFooter = selectedTab.value == 0 && !hideFooter.value,
        footer = { ToolInstallFooter(localTool = tool, onInstall = OverviewInstallAction(tool, statisticsManager)) },
        contentPadding = PaddingValues(0.unit),
        scrollable = false
    ) {
        OverviewTabs(i18n, tool, statisticsManager, selectedTab).Content()
    }

    // The Unit key runs this once per entry into composition; it marks the tool Explored only when
    // no builds are installed.
    LaunchedEffect(Unit) {
        if (tool.installedBuilds.isEmpty()) {
            storageManager.setToolFreshness(
                tool.feedItem.applicationType,
                tool.feedItem.launched,
                Freshness.Explored
            )
        }
    }
}
