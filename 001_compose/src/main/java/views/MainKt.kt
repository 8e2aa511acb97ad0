package views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalProjectsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import compose.ApplicationWindow
import compose.components.ServicesList
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.decorations.SecondaryText
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import navigation.title

/**
 * The main page: the header with the settings entry and the self-update offer, and the Tools, Projects and
 * Services tabs. The navigator keeps the chosen tab.
 */
@Composable
fun Main(model: ModelJson, window: ApplicationWindow) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val updateManager = LocalUpdateManager.current
    val updates by updateManager.status.collectAsState()
    val scope = rememberCoroutineScope()
    val tabs = Tab.values()
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 2.unit, vertical = 1.unit),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.weight(1f))
            if (updates.updateAvailable && !updates.updateRunning) {
                MainBoxWithHotkeyLambda(i18n, { scope.launch { updateManager.update(false) } }, updates)()
            }
            Box(Modifier.clickable { navigator.navigate(Screen.Settings()) }) {
                MainMenuTooltip(i18n)()
            }
        }
        val items = tabs.map { tab ->
            TabSwitchItemTitleImpl(tab.title) {
                when (tab) {
                    Tab.Tools -> ToolsTab(model)
                    Tab.Projects -> ProjectsTab()
                    Tab.Services -> ServicesList()
                }
            }
        }
        TabSwitch(items, tabs.indexOf(navigator.mainPageTab), { index, _ -> navigator.changeTab(tabs[index]) })
    }
}

/** Installed tools first (each opens its settings), then the tools that can be installed. */
@Composable
private fun ToolsTab(model: ModelJson) {
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val installed = model.local + model.auto + model.manual
    Column(Modifier.fillMaxSize()) {
        AnimatedVisibility(installed.isEmpty() && model.remote.isEmpty()) {
            MainLoaderLambda(i18n)(this)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(installed, key = { "local:" + it.feedItem.applicationType + ":" + it.channelId }) { entry ->
                ToolRow(entry.feedItem.nameAndVersion) {
                    Button(i18n.tr("Open"), {
                        applicationManager.launch {
                            applicationManager.activateApplication(entry.feedItem.applicationType, entry.channelId, null)
                        }
                    }, compact = true)
                    Button("\u22EF", {
                        navigator.navigate(Screen.InstalledToolSettings(ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId), entry.settings?.installedViaLink ?: false))
                    }, compact = true)
                }
            }
            items(availableTools(model), key = { "remote:" + it.feedItem.applicationType }) { entry ->
                ToolRow(entry.feedItem.name) {
                    Button(i18n.tr("Install"), {
                        applicationManager.launch {
                            applicationManager.installApplication(entry.feedItem.applicationType, entry.feedItem.build)
                        }
                    }, compact = true)
                    Button("\u2139", { navigator.navigate(Screen.AvailableToolOverview(entry.feedItem.applicationType)) }, compact = true)
                }
            }
        }
    }
}

/** The tools of the feed that have no installed build. */
internal fun availableTools(model: ModelJson): List<ApplicationManagerModelRemoteEntryModel> =
    model.remote.filter { it.installedBuilds.isEmpty() }

@Composable
private fun ToolRow(title: String, actions: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 2.unit, vertical = 0.5.unit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        Text(title, Modifier.weight(1f))
        actions()
    }
}

/** The recent projects; each opens in the tool it was last opened with. */
@Composable
private fun ProjectsTab() {
    val projectsManager = LocalProjectsManager.current
    val applicationManager = LocalApplicationManager.current
    val projects by projectsManager.state.collectAsState()
    val i18n = LocalI18n.current
    LazyColumn(Modifier.fillMaxSize()) {
        items(projects, key = { it.key }) { entry ->
            ToolRow(entry.project.name) {
                val item = entry.openItems.find { it.key == entry.defaultOpenItemKey } ?: entry.openItems.firstOrNull()
                if (item != null) {
                    Button(i18n.tr("Open"), {
                        applicationManager.launch { applicationManager.openProject(entry.key, item, entry.openItems) }
                    }, compact = true)
                }
            }
        }
    }
}
