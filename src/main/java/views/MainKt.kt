/*
 * Builds the main window content. A top bar holds sign-in warnings, an update prompt and the main
 * menu. Below it, a tab switch shows tools, projects and services. The selected tab lives in the
 * navigator, and switches go through changeTab. The tools list shows installed tools first, then
 * remote tools with no installed build. The projects list opens projects with their default opener
 * and offers cloning into an installed tool. Lists are keyboard-navigable, and each item is keyed
 * by a string.
 */
package views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.graphics.Color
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
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.fus.Fus
import compose.ApplicationWindow
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry.ProjectJson
import compose.components.AvailableToolInstallButton
import compose.components.AvailableToolOpenAction
import compose.components.CloneMenuAction
import compose.components.InstalledToolMenuAction
import compose.components.InstalledToolMenuIcon
import compose.components.KeyboardNavLazyColumn
import compose.components.ListItem
import compose.components.ProjectHintTooltip
import compose.components.ServicesList
import compose.components.ToolEntryForCloning
import compose.components.ToolUninstallInfo
import compose.components.UninstallToolDialog
import compose.components.TabSwitch
import compose.components.TabSwitchItem
import compose.components.TabSwitchItemImpl
import compose.components.TabSwitchItemTitleImpl
import compose.components.decorations.SecondaryText
import compose.navigation.projectAddToFavorites
import jewel.Button
import jewel.unit
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import navigation.title
import unnamed.DisposableShortcutSubscription
import unnamed.NEW_INDICATOR_BACKGROUND
import unnamed.NEW_INDICATOR_CONTENT_COLOR

@Composable
fun Main(model: ModelJson, window: ApplicationWindow) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val updateManager = LocalUpdateManager.current
    // Collected as state, so the update prompt appears and disappears as the update manager's
    // status changes.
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
            // The prompt shows only while an update is available and none is running.
            if (updates.updateAvailable && !updates.updateRunning) {
                // The update starts in rememberCoroutineScope, so it is cancelled if Main leaves
                // the composition.
                MainBoxWithHotkeyLambda(i18n, { scope.launch { updateManager.update(false) } }, updates)()
            }
            MainMenu(window)
        }
        // One item per Tab constant in declaration order, so the index given to TabSwitch lines up
        // with tabs.
        val items = tabs.map { tab ->
            mainTabItem(tab) {
                when (tab) {
                    Tab.Tools -> ToolsTab(model)
                    Tab.Projects -> ProjectsTab(model)
                    // The services list can jump to the projects tab through the navigator.
                    Tab.Services -> ServicesList(onBrowseSpaceProjectsRequest = { navigator.changeTab(Tab.Projects) })
                }
            }
        }
        // The selected index comes from navigator.mainPageTab. A reported index is mapped back to
        // a Tab and sent to changeTab, which NavigatorImpl ignores unless the main screen is
        // showing.
        TabSwitch(items, tabs.indexOf(navigator.mainPageTab), { index, _ -> navigator.changeTab(tabs[index]) })
    }
}

/**
 * Services gets a separately built title and a non-scrolling body. Every other tab uses its
 * translated title.
 */
@Composable
private fun mainTabItem(tab: Tab, content: @Composable () -> Unit): TabSwitchItem =
    if (tab == Tab.Services) TabSwitchItemImpl(MainTextStyleLambda.content, scrollable = false, content = content)
    else TabSwitchItemTitleImpl(tab.title, content = content)

@Composable
private fun MainMenu(window: ApplicationWindow) {
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // The callback takes a menu key string and performs the matching action with the managers read
    // from the composition locals.
    val callback = MainMenuCallback(
        scope, LocalAccountManager.current.jba, LocalNavigator.current, LocalApplicationManager.current,
        LocalStatisticsManager.current, window, LocalOsIntegration.current,
    )
    var expanded by remember { mutableStateOf(false) }
    // keys are indexed by menu position number. For plain rows, the same key doubles as the
    // translation key.
    val keys = MenuStrings.strings
    // Read on each recomposition, so the account row switches variant when the active account
    // changes.
    val account = LocalAccountManager.current.jba.activeAccount.collectAsState().value
    Box {
        Box(Modifier.clickable { expanded = true }) {
            MainMenuTooltip(i18n)()
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // The display order is fixed by this list rather than by the order of keys, and index
            // 3 is never shown.
            for (index in listOf(2, 7, 1, 4, 5, 6, 0)) {
                DropdownMenuItem(onClick = { expanded = false; callback(keys[index]) }) {
                    // Indices 2, 7, 4 and 1 get custom row content. The others show their
                    // translated key.
                    when (index) {
                        2 -> MenuItemsLambda2(i18n)(this)
                        7 -> MenuItemsLambda1(i18n)(this)
                        4 -> MenuItemsLambda3(i18n)(this)
                        // With no active account one variant is shown; otherwise a variant built
                        // from the account is shown.
                        1 -> if (account == null) AccountDropdownItemLambda1(i18n)(this) else AccountDropdownItemLambda2(account)(this)
                        else -> Text(i18n.tr(keys[index]))
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolsTab(model: ModelJson) {
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    // Storage is collected so the onboarding flag and freshness periods stay current.
    val storage by LocalStorageManager.current.storage.collectAsState()
    val i18n = LocalI18n.current
    // Installed tools are the local, auto and manual lists joined in that order. The same order
    // decides which row has index 0.
    val installed = model.local + model.auto + model.manual
    val internal = LocalSettingsManager.current.settings.collectAsState().value.internal
    var uninstallInfo by remember { mutableStateOf<ToolUninstallInfo?>(null) }
    // The dialog shows whenever a tool menu sets uninstallInfo. Confirming and cancelling both
    // just clear it here.
    UninstallToolDialog(uninstallInfo, onConfirm = { uninstallInfo = null }, onCancel = { uninstallInfo = null })
    Column(Modifier.fillMaxSize()) {
        // The loader is visible only while both the installed and the remote lists are empty.
        AnimatedVisibility(installed.isEmpty() && model.remote.isEmpty()) {
            MainLoaderLambda(i18n)(this)
        }
        // Activates the tool's application type and channel as a coroutine launched on the
        // application manager.
        val openTool = { entry: ApplicationManagerModelLocalEntryModel ->
            applicationManager.launch {
                applicationManager.activateApplication(entry.feedItem.applicationType, entry.channelId, null)
            }
        }
        // Logs the available-tools counter before navigating, so the count is recorded even if the
        // move is refused.
        val openOverview = { entry: ApplicationManagerModelRemoteEntryModel ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, AvailableToolOpenAction(entry.feedItem))
            navigator.navigate(Screen.AvailableToolOverview(entry.feedItem.applicationType))
        }
        // The local: and remote: prefixes keep installed and available entries of one application
        // type apart. Installed keys also carry the channel, as in local:<type>:<channel>.
        val items = installed.mapIndexed { index, entry ->
            ListItem("local:" + entry.feedItem.applicationType + ":" + entry.channelId, onEnter = { openTool(entry) }) { selected ->
                val showBuild = if (entry.isDetected) internal.showManuallyInstalledBuild else internal.showInstalledBuild
                // With showBuild set, the build is appended in parentheses after the name and
                // version.
                ToolRow(entry.feedItem.nameAndVersion + if (showBuild) " (${entry.feedItem.build})" else "", selected) {
                    Button(i18n.tr("Open"), { openTool(entry) }, compact = true)
                    // false reaches only the first row, and only while onboarding is not
                    // suppressed. Every later row, and every row once onboarding is suppressed,
                    // gets true.
                    InstalledToolMenu(entry, storage.suppressOnboarding || index > 0) { uninstallInfo = it }
                }
            }
        } + availableTools(model).map { entry ->
            ListItem("remote:" + entry.feedItem.applicationType, onEnter = { openOverview(entry) }) { selected ->
                ToolRow(entry.feedItem.name, selected) {
                    // The tag shows only when a freshness period exists for this type and launch
                    // time and is still fresh. A null period counts as not fresh.
                    if (storage.getFreshnessPeriodFor(entry.feedItem.applicationType, entry.feedItem.launched)?.isFresh() == true) {
                        NewTag(i18n.tr("New"))
                    }
                    AvailableToolInstallButton(i18n, entry, statisticsManager, applicationManager) {}()
                    // U+2139 is the information sign. Clicking it opens the same overview as
                    // pressing Enter on the row.
                    Button("\u2139", { openOverview(entry) }, compact = true)
                }
            }
        }
        // The installed rows come before the available rows, and Enter on the selected row runs
        // that row's onEnter.
        KeyboardNavLazyColumn(items, Modifier.fillMaxSize())
    }
}

@Composable
private fun InstalledToolMenu(
    entry: ApplicationManagerModelLocalEntryModel,
    suppressOnboarding: Boolean,
    onUninstalling: (ToolUninstallInfo) -> Unit,
) {
    val i18n = LocalI18n.current
    val action = InstalledToolMenuAction(
        LocalApplicationManager.current, LocalStatisticsManager.current, LocalNavigator.current, entry, onUninstalling,
    )
    var expanded by remember { mutableStateOf(false) }
    // These ids serve both as the action keys passed to action and as the translation keys for the
    // row text.
    val ids = InstalledToolMenuAction.menuActionIds
    Box {
        Box(Modifier.clickable { expanded = true }) {
            InstalledToolMenuIcon(suppressOnboarding)(i18n.tr("More actions"))
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Only the indices that apply to this entry are listed, in the order
            // installedToolMenuItems gives.
            for (index in installedToolMenuItems(entry)) {
                DropdownMenuItem(onClick = { expanded = false; action(ids[index]) }) { Text(i18n.tr(ids[index])) }
            }
        }
    }
}

/**
 * Maps the entry's optional capabilities to action indices in display order, and takeIf drops the
 * ones that are unavailable. For example, an entry with only a defaultUpdate gives [8, 3, 7, 6].
 * Indices 7 and 6 are always present.
 */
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

/**
 * The result forms the second part of the tools list, after the installed tools.
 */
internal fun availableTools(model: ModelJson): List<ApplicationManagerModelRemoteEntryModel> =
    model.remote.filter { it.installedBuilds.isEmpty() }

@Composable
private fun NewTag(text: String) {
    // The colors come from the NEW_INDICATOR composition locals, so a provider higher up can
    // restyle the tag.
    Text(
        text,
        Modifier.background(NEW_INDICATOR_BACKGROUND.current, RoundedCornerShape(0.5.unit)).padding(horizontal = 0.5.unit),
        color = NEW_INDICATOR_CONTENT_COLOR.current,
        style = MaterialTheme.typography.caption,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ToolRow(
    title: String,
    selected: Boolean,
    tooltip: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colors.primary.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 2.unit, vertical = 0.5.unit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        // The title takes the remaining width, so the actions sit at the right end. With a
        // tooltip, hovering over the title area shows it.
        if (tooltip == null) Text(title, Modifier.weight(1f))
        else TooltipArea(tooltip, Modifier.weight(1f)) { Text(title) }
        actions()
    }
}

@Composable
private fun CloneMenu(project: ProjectJson, model: ModelJson) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    var expanded by remember { mutableStateOf(false) }
    Box {
        Button(i18n.tr("Clone"), { expanded = true }, compact = true)
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Offers every installed tool, in the same local, auto, manual order as the tools tab.
            for (tool in model.local + model.auto + model.manual) {
                val item = ToolEntryForCloning(ApplicationIdAndChannel(tool.feedItem.applicationType, tool.channelId), tool.name)
                DropdownMenuItem(onClick = {
                    expanded = false
                    applicationManager.launch { CloneMenuAction(project, applicationManager, item).launchClone() }
                }) { Text(item.name) }
            }
        }
    }
}

@Composable
private fun ProjectsTab(model: ModelJson) {
    val projectsManager = LocalProjectsManager.current
    val applicationManager = LocalApplicationManager.current
    val settingsManager = LocalSettingsManager.current
    val projects by projectsManager.state.collectAsState()
    val i18n = LocalI18n.current
    val items = projects.map { entry ->
        val item = entry.openItems.find { it.key == entry.defaultOpenItemKey } ?: entry.openItems.firstOrNull()
        val open = {
            if (item != null) applicationManager.launch { applicationManager.openProject(entry.key, item, entry.openItems) }
        }
        ListItem(entry.key, onEnter = { open() }) { selected ->
            // the selected project's favourite toggles on its hotkey
            if (selected) DisposableShortcutSubscription(entry.key) {
                shortcut(projectAddToFavorites) {
                    // Adds the project to favorites when it is absent and removes it when it is
                    // present, through a single settings update.
                    settingsManager.settings.update { it.markProjectFavorite(entry.key, entry.key !in it.favoriteProjects) }
                }
            }
            // The tooltip shows the project's display path and is given the current selection
            // state.
            ToolRow(entry.project.name, selected, { ProjectHintTooltip(selected, entry.project.displayPath)() }) {
                if (item != null) {
                    Button(i18n.tr("Open"), { open() }, compact = true)
                }
                // Clone is offered only for projects that have VCS info.
                if (entry.project.vcsInfo.isNotEmpty()) {
                    CloneMenu(entry.project, model)
                }
            }
        }
    }
    KeyboardNavLazyColumn(items, Modifier.fillMaxSize())
}
