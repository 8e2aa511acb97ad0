/*
 * Handles a choice made in an installed tool's popup menu. The action id is matched against the
 * companion's id table, and the matching branch acts on the captured entry: it tells the caller
 * through onUninstalling, starts an action object as a coroutine on the application manager, or
 * navigates to a screen. Afterwards the matching UI item is logged as a popup event. An id that
 * matches nothing still logs that event, with a null selected item.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import kotlinx.coroutines.launch
import navigation.Screen

class InstalledToolMenuAction(
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val onUninstalling: (uninstallInfo: ToolUninstallInfo) -> Unit,
) : (String) -> Unit {

    companion object {
        /**
         * The shared pattern passed to both unpackStrings calls, so changing it changes every
         * decoded id.
         */
        private val decodePattern = intArrayOf(102, 69, 109, 14, 118, 116, 97)

        // Menu action ids, decoded from two packed tables
        internal val menuActionIds: Array<String> = ArrayList<String>(11).apply {
            // unpackStrings appends to the list, so the first table fills the leading slots.
            // invoke relies on the index of each id, which makes this call order part of the
            // contract.
            unpackStrings("", 9, 71, 0x61, decodePattern, this)
            unpackStrings("", 9, 4, 0x61, decodePattern, this)
        }.toTypedArray()
    }

    override fun invoke(actionId: String) {
        // when checks the branches in order using equals, so if two decoded ids were equal, only
        // the earlier branch would ever run.
        val selectedItem: FusEnums.UISelectedItem? = when (actionId) {
            menuActionIds[0] -> {
                FusEnums.UISelectedItem.UNINSTALL
                    .also {
                        // Nothing is uninstalled here. The caller gets the tool's name,
                        // application type and channel and decides what to do.
                        onUninstalling(
                            ToolUninstallInfo(
                                entry.feedItem.name,
                                entry.feedItem.applicationType,
                                entry.channelId,
                            )
                        )
                    }
            }

            menuActionIds[1] -> {
                FusEnums.UISelectedItem.CONFIGURE_RESHARPER
                    .also {
                        // Launching on applicationManager runs the action asynchronously, so
                        // invoke returns before the action finishes.
                        applicationManager.launch(block = ConfigureReSharperAction(applicationManager, entry))
                    }
            }

            menuActionIds[2] -> {
                FusEnums.UISelectedItem.WHATS_NEW
                    .also {
                        val feedItem = entry.feedItem
                        // What's new logs its own counter here, in addition to the popup event
                        // logged at the end of invoke.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, WhatsNewLogger(feedItem))
                        // installedViaLink falls back to false when the entry has no settings.
                        navigator.navigate(
                            Screen.WhatsNewInInstalledTool(
                                feedItem,
                                ApplicationIdAndChannel(feedItem.applicationType, entry.channelId),
                                entry.isDetected,
                                entry.settings?.installedViaLink ?: false
                            )
                        )
                    }
            }

            menuActionIds[3] -> {
                FusEnums.UISelectedItem.SKIP_UPDATE
                    .also {
                        applicationManager.launch(block = SkipDefaultUpdateItemAction(applicationManager, entry))
                    }
            }

            menuActionIds[4] -> {
                FusEnums.UISelectedItem.ROLLBACK
                    .also {
                        applicationManager.launch(block = RollbackApplicationAction(applicationManager, entry))
                    }
            }

            menuActionIds[5] -> {
                FusEnums.UISelectedItem.INSTALL_SKIPPED
                    .also {
                        applicationManager.launch(block = UpdateApplicationAgainAction(applicationManager, entry))
                    }
            }

            menuActionIds[6] -> {
                FusEnums.UISelectedItem.SETTINGS
                    .also {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, ToolSettingsLogger)
                        navigator.navigate(
                            Screen.InstalledToolSettings(
                                ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId),
                                entry.settings?.installedViaLink ?: false
                            )
                        )
                    }
            }

            menuActionIds[7] -> {
                FusEnums.UISelectedItem.OTHER_VERSIONS
                    .also {
                        navigator.navigate(Screen.ToolVersions(entry.feedItem.applicationType, entry.feedItem.name))
                    }
            }

            menuActionIds[8] -> {
                FusEnums.UISelectedItem.UPDATE
                    .also {
                        // Detected entries are updated in place through
                        // updateManuallyInstalledTool. All others run UpdateApplicationAction.
                        if (entry.isDetected) applicationManager.launch { applicationManager.updateManuallyInstalledTool(entry) }
                        else applicationManager.launch(block = UpdateApplicationAction(applicationManager, entry))
                    }
            }

            menuActionIds[9] -> {
                FusEnums.UISelectedItem.DOWNGRADE
                    .also {
                        applicationManager.launch(block = DowngradeApplicationAction(applicationManager, entry))
                    }
            }

            else -> null
        }

        // Runs for every id, including unmatched ones, after the branch's effect has been started.
        statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, PopupEventInitializer(selectedItem))
    }
}

/**
 * Fills a tool-action event for opening What's new with the mouse from the tool tab, tagged with
 * the given feed item.
 */
private class WhatsNewLogger(private val feedItem: ApplicationManagerModelRemoteFeedItem) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(event: FusFieldDescriptions.UIToolAction) {
        event.action = FusEnums.UIAction.OPEN
        event.generator = FusEnums.UIGenerator.MOUSE
        event.source = FusEnums.UISource.TOOL_TAB
        event.withTool(feedItem)
    }
}

/**
 * An object rather than a class because it captures no state. It marks the settings tab as opened
 * with the mouse.
 */
private object ToolSettingsLogger : (FusFieldDescriptions.UISettings) -> Unit {
    override fun invoke(event: FusFieldDescriptions.UISettings) {
        event.action = FusEnums.UIAction.OPEN
        event.generator = FusEnums.UIGenerator.MOUSE
        event.tab = FusEnums.UITab.SETTINGS
    }
}
