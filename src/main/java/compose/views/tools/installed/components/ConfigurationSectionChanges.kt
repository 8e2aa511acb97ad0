/*
 * Callback factories for an installed tool's settings. A channel setting change applies a copy
 * function to the tool's current settings, or to defaults when there are none. The result is saved
 * for the tool's application type and channel in a coroutine on the application manager. A data
 * location change instead mutates intellijItemConfig in place and then applies the tool's whole
 * settings model.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import kotlinx.coroutines.launch

/**
 * Fills a settings event as a section expand on the settings tab, using the generator fixed at
 * construction.
 */
internal class ToolSettingsLogger(private val generator: FusEnums.UIGenerator) : (FusFieldDescriptions.UISettings) -> Unit {
    override fun invoke(event: FusFieldDescriptions.UISettings) {
        event.action = FusEnums.UIAction.EXPAND_SECTION
        event.generator = generator
        event.tab = FusEnums.UITab.SETTINGS
    }
}

/**
 * For example, toggling to true saves the tool's current settings copied with runAsAdmin = true.
 */
internal fun runAsAdminChange(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
): (Boolean) -> Unit = { runAsAdmin ->
    saveChannelSettings(applicationManager, tool) { copy(runAsAdmin = runAsAdmin) }
}

internal fun saveChannelSettings(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    change: ChannelSettings.() -> ChannelSettings,
) {
    applicationManager.launch {
        // tool.settings is read inside the coroutine, so it is taken when the coroutine runs, and
        // null settings start from ChannelSettings().
        val settings = (tool.settings ?: ChannelSettings()).change()
        applicationManager.saveChannelSettings(tool.feedItem.applicationType, tool.channelId, settings)
    }
}

internal fun dataLocationChange(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    intellijItemConfig: IntelliJModel,
): (String) -> Unit = { location ->
    intellijItemConfig.dataLocation = location
    applicationManager.launch {
        // The location is written before the launch, so the settings model applied here already
        // holds it.
        applicationManager.applySettingsModel(tool.feedItem.applicationType, tool.channelId, tool.settingsModel)
    }
}
