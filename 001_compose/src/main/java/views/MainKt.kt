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
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalProjectsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import compose.ApplicationWindow
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry.ProjectJson
import compose.components.CloneMenuAction
import compose.components.InstalledToolMenuAction
import compose.components.ServicesList
import compose.components.ToolEntryForCloning
import compose.components.ToolUninstallInfo
import compose.components.UninstallToolDialog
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
            SignInWarnings()
            if (updates.updateAvailable && !updates.updateRunning) {
                MainBoxWithHotkeyLambda(i18n, { scope.launch { updateManager.update(false) } }, updates)()
            }
            MainMenu(window)
        }
        val items = tabs.map { tab ->
            TabSwitchItemTitleImpl(tab.title) {
                when (tab) {
                    Tab.Tools -> ToolsTab(model)
                    Tab.Projects -> ProjectsTab(model)
                    Tab.Services -> ServicesList(onBrowseSpaceProjectsRequest = { navigator.changeTab(Tab.Projects) })
                }
            }
        }
        TabSwitch(items, tabs.indexOf(navigator.mainPageTab), { index, _ -> navigator.changeTab(tabs[index]) })
    }
}

/** The main menu under the settings icon; each item hands its key to [MainMenuCallback]. */
@Composable
private fun MainMenu(window: ApplicationWindow) {
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val callback = MainMenuCallback(
        scope, LocalAccountManager.current.jba, LocalNavigator.current, LocalApplicationManager.current,
        LocalStatisticsManager.current, window, LocalOsIntegration.current,
    )
    var expanded by remember { mutableStateOf(false) }
    val keys = MenuStrings.strings
    Box {
        Box(Modifier.clickable { expanded = true }) {
            MainMenuTooltip(i18n)()
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            for (index in listOf(2, 7, 1, 4, 5, 6, 0)) {
                DropdownMenuItem(onClick = { expanded = false; callback(keys[index]) }) {
                    when (index) {
                        2 -> MenuItemsLambda2(i18n)(this)
                        7 -> MenuItemsLambda1(i18n)(this)
                        4 -> MenuItemsLambda3(i18n)(this)
                        else -> Text(i18n.tr(keys[index]))
                    }
                }
            }
        }
    }
}

/** Installed tools first (each opens its settings), then the tools that can be installed. */
@Composable
private fun ToolsTab(model: ModelJson) {
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val installed = model.local + model.auto + model.manual
    var uninstallInfo by remember { mutableStateOf<ToolUninstallInfo?>(null) }
    UninstallToolDialog(uninstallInfo, onConfirm = { uninstallInfo = null }, onCancel = { uninstallInfo = null })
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
                    InstalledToolMenu(entry) { uninstallInfo = it }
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

/** An installed tool's menu: the items that apply to it, each handed to [InstalledToolMenuAction]. */
@Composable
private fun InstalledToolMenu(entry: ApplicationManagerModelLocalEntryModel, onUninstalling: (ToolUninstallInfo) -> Unit) {
    val i18n = LocalI18n.current
    val action = InstalledToolMenuAction(
        LocalApplicationManager.current, LocalStatisticsManager.current, LocalNavigator.current, entry, onUninstalling,
    )
    var expanded by remember { mutableStateOf(false) }
    val ids = InstalledToolMenuAction.menuActionIds
    Box {
        Button("\u22EF", { expanded = true }, compact = true)
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            for (index in installedToolMenuItems(entry)) {
                DropdownMenuItem(onClick = { expanded = false; action(ids[index]) }) { Text(i18n.tr(ids[index])) }
            }
        }
    }
}

/** The indexes of the installed-tool menu's items that apply to [entry], in the menu's order. */
internal fun installedToolMenuItems(entry: ApplicationManagerModelLocalEntryModel): List<Int> = listOfNotNull(
    8.takeIf { entry.defaultUpdate != null },
    3.takeIf { entry.defaultUpdate != null },
    5.takeIf { entry.skippedUpdate != null },
    4.takeIf { entry.installRollback != null },
    9.takeIf { entry.downgrade != null },
    2.takeIf { entry.feedItem.whatsNew != null },
    7, 6,
    1.takeIf { entry.feedItem.resharper != null },
    0.takeIf { entry.canBeUninstalled },
)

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

/** A project's clone menu: one item for each installed tool, which clones the project's first remote. */
@Composable
private fun CloneMenu(project: ProjectJson, model: ModelJson) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    var expanded by remember { mutableStateOf(false) }
    Box {
        Button(i18n.tr("Clone"), { expanded = true }, compact = true)
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            for (tool in model.local) {
                val item = ToolEntryForCloning(ApplicationIdAndChannel(tool.feedItem.applicationType, tool.channelId), tool.name)
                DropdownMenuItem(onClick = {
                    expanded = false
                    applicationManager.launch { CloneMenuAction(project, applicationManager, item).launchClone() }
                }) { Text(item.name) }
            }
        }
    }
}

/** The recent projects; each opens in the tool it was last opened with. */
@Composable
private fun ProjectsTab(model: ModelJson) {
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
                if (entry.project.vcsInfo.isNotEmpty()) {
                    CloneMenu(entry.project, model)
                }
            }
        }
    }
}
